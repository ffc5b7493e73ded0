package com.elnovan.montreal;

/** The player preference of a station screen. */
public enum PlayerType { STREAM }
