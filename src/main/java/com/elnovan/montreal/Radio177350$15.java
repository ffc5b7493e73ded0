/*
 * Parser callback tied to one owner and AudioItem: a parse result is passed with that item to
 * Radio177350.access$3100, and error codes -3 and -1 store the text in owner.lastBadHtml.
 */
package com.elnovan.montreal;

final class Radio177350$15 implements TrackInfoSourceParser.Listener {
  
  final Radio177350 owner;
  final AudioItem item;

  Radio177350$15(Radio177350 radio177350, AudioItem audioitem) {
    owner = radio177350;
    item = audioitem;
  }

  @Override
  public final void onParsed(TrackInfoSourceParseResult trackinfosourceparseresult) {
    Radio177350.access$3100(owner, item, trackinfosourceparseresult);
  }

  @Override
  public final void onParseError(String s, int i) {
    if (i == -3 || i == -1) {
      owner.lastBadHtml = s;
    }
  }
}
