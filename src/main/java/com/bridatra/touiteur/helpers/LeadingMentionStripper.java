/*
 * Removes the run of leading @-mention words from a status text and records those words in the
 * public mentions list and the mentionLength counter. When a display range starts past zero, the
 * words before it are scanned and the text from that start is returned. Otherwise the first match
 * of the joined mention prefix is deleted. This method only adds to the two fields, so repeated
 * calls keep accumulating.
 */
package com.bridatra.touiteur.helpers;

import com.bridatra.socialapi.DisplayTextRange;
import com.galdenix.twitter.UserSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public final class LeadingMentionStripper {

	public List<String> mentions;
	public int mentionLength;
	
	/** Strips out the leading @-mentions <p>
	 * @param text The text to send and clean
	 * @param textRange The range that is displayed, if any
	 * @param ids The mentions of the status, if any, null if not
	 * @return the text without its leading @-mentions
	 */
	public final CharSequence stripLeadingMentions(CharSequence text, DisplayTextRange textRange, ArrayList<UserSummary> ids) {
		
		CharSequence replyingText = text;
		
		Map<String,UserSummary> mentions = new HashMap<String,UserSummary>();
		
		int posEnd = 0;
		
		String tx = "";
		if (text!=null) {
			
			if (ids!=null) for (UserSummary mention : ids) {
				mentions.put("@"+mention.user.getScreenName(), mention);
			}
			
			int end = textRange!=null ? textRange.start : 0;
			if (text.length()<end) end = text.length();
			
			if (textRange!=null && textRange.start>0) {
				replyingText = text.subSequence(0, end);
				tx = replyingText.toString();
			} else {
				tx = text.toString();
				replyingText = text;
			}
			posEnd = text.length();
			
			String startAt="";
			// Splitting on single spaces means a doubled space yields an empty word, which has no
			// @ and ends the scan.
			String[] arr = tx.split(" ");
			if (arr!=null && arr.length>0) {
				for (String word : arr) {
					if (word.indexOf("@")!=-1) {
						if (this.mentions==null) this.mentions = new ArrayList<String>();
						startAt += word+" ";
						UserSummary mention = mentions.get(word);
						this.mentions.add(word);
						mentionLength+=word.length();
					}
					
					else break;
				}
				
				if (this.mentions!=null) {
					// Adding one per word counts the space after each, so for "@a @b hi"
					// mentionLength is 4 + 2 = 6, the length of the removed prefix "@a @b ".
					mentionLength+=this.mentions.size();
					if (textRange!=null && textRange.start>0)
						return text.subSequence(textRange.start, posEnd);
					else {
						// When every word is a mention, the prefix carries one trailing space more
						// than the text ("@a @b " against "@a @b"), so a space is appended for the
						// whole text to match and leave an empty result.
						if (startAt.length()>tx.length()) {
							tx += " ";
						}
						
						try {
							replyingText = tx.replaceFirst(Matcher.quoteReplacement(startAt), "");
						} catch (Exception e) {
							replyingText = tx.replace(startAt, "");
						}
					}
				}
			}
		}
		
		if (textRange!=null && textRange.start>0)
			return text.subSequence(textRange.start, posEnd).toString();
		
		return replyingText;
	}
}
