/*
 * Tracks which screen names a reply is addressed to, keeping them in insertion order in selection
 * with a selected flag. Either setup seeds every name as selected and at once hands the listener
 * the selected names, a replying-to text and the ordered names. A click on that text's link calls
 * onClick, whose checkbox dialog writes the new flags back on confirm and notifies the listener
 * again. inReplyToUser is forced to the front of the ordered and reply lists, left out of the
 * unselected strings, and passed to the dialog as its excluded user.
 */
package com.bridatra.touiteur.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;

import com.bridatra.socialapi.DisplayTextRange;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences.LinkifyMode;
import com.bridatra.touiteur.helpers.dialog.ReplyUsersDialog;
import com.bridatra.touiteur.touits.ViewTouitSettings;
import com.bridatra.touiteur.touits.ViewTouitSettings.ColorRole;
import com.bridatra.touiteur.touits.ViewTouitSettings.ColorStyle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

/**
 * Holds a list of Twitter accounts, drop-in {@link OnClickListener} screen name dialog, fancy linkified text with screen names
 */
public class ReplyRecipients implements OnClickListener {
	
	public ReceiversChangeListener listener;
	public Context context;
	public String accountName;
	/**
	 * An empty value means there is no in-reply-to user for the ordering and exclusion checks
	 * below.
	 */
	public String inReplyToUser = "";
	/**
	 * Only set by the text-based setup; parseMentions then reads just the part of the text before
	 * the displayed range.
	 */
	private DisplayTextRange textRange;
	/**
	 * Cache filled by the first getOrderedRecipients call and returned as is afterwards, so later
	 * changes to selection or inReplyToUser are not reflected until it is set back to null.
	 */
	public List<String> orderedRecipients;
	private ViewTouitSettings settings;
	public ColorStyle colors;
	/**
	 * HashMap&lt;userScreeName, userDisplayName&gt;
	 */
	public HashMap<String, String> screenNames;
	
	/**
	 * LinkedHashMap&lt;userScreeName, isSelected&gt;
	 */
	public LinkedHashMap<String, Boolean> selection = new LinkedHashMap<String, Boolean>();
	
	public interface ReceiversChangeListener {
		public void onReceieversListChanged(List<String> receivers, SpannableStringBuilder replyText, List<String> orderedReceivers);
	}
	
	/**
	 * Calling it again adds to selection without clearing earlier names.
	 */
	public final void setup(Context context, String accountName, List<String> receivers, ViewTouitSettings settings, ReceiversChangeListener listener) {
		this.context = context;
		this.accountName = accountName;
		this.listener = listener;
		this.settings = settings;
		if (settings!=null) colors = settings.styleForColor(settings.themeColor);
		if (receivers!=null) for (String name : receivers)
			selection.put(name, true);
		
		if (this.listener!=null) {
			List<String> selected = getSelectedRecipients();
			// The selected list is built first and then reordered in place by buildReplyText, so
			// the listener receives it with the in-reply-to user first.
			this.listener.onReceieversListChanged(selected, buildReplyText(selected), getOrderedRecipients());
		}
	}
	
	/**
	 * Same as above with the receivers read from the leading @-mentions of a touit's text, before
	 * its displayed range.
	 */
	public final void setup(Context context, String text, DisplayTextRange range, ViewTouitSettings settings, ReceiversChangeListener listener) {
		// Must be set before parseMentions runs, because that method trims the text by this range.
		this.textRange = range;
		final LinkedHashMap<String, Boolean> mentions = parseMentions(text);
		setup(context, null, mentions == null ? null : new ArrayList<String>(mentions.keySet()), settings, listener);
	}

	/**
	 * Return the list of users that are selected
	 */
	public final List<String> getSelectedRecipients() {
		// Stays null, not an empty list, when no name is selected.
		List<String> selectedRecipients = null;
		if (!selection.isEmpty()) for (Entry<String, Boolean> mentions : selection.entrySet()) {
			if (mentions.getValue()) {
				if (selectedRecipients==null) selectedRecipients = new ArrayList<String>();
				selectedRecipients.add(mentions.getKey());
			}
		}
		return selectedRecipients;
	}
	
	/**
	 * Returns the list of recipients
	 * @return all the recipients, with the in-reply-to user first
	 */
	public final List<String> getOrderedRecipients() {
		if (orderedRecipients!=null) return orderedRecipients;
		List<String> ordered = null;
		if (!selection.isEmpty()) {
			for (Entry<String, Boolean> mentions : selection.entrySet()) {
				if (ordered==null) ordered = new ArrayList<String>();
				ordered.add(mentions.getKey());
			}
			// The user is moved to the front, or added there if absent: selection {@b, @a} with
			// inReplyToUser @a gives [@a, @b].
			if (!TextUtils.isEmpty(inReplyToUser)) {
				ordered.remove(inReplyToUser);
				ordered.add(0, inReplyToUser);
			}
		} else if (!TextUtils.isEmpty(inReplyToUser)) {
			ordered = new ArrayList<String>();
			ordered.add(inReplyToUser);
		}
		return orderedRecipients=ordered;
	}
	
	public final String getUnselectedScreenNames() {
		String str = "";
		if (!selection.isEmpty()) {
			for (Entry<String, Boolean> mentions : selection.entrySet()) {
				// Names are joined by bare commas, so {@a:false, @b:true, @c:false} gives "@a,@c".
				if (!mentions.getValue() && !mentions.getKey().equals(inReplyToUser)) {
				if (str.length()>0) str += ",";
					str += mentions.getKey();
				}
			}
		}
		return str;
	}
	
	public final String getUnselectedDisplayNames(HashMap<String, String> displayNames) {
		String str = "";
		if (!selection.isEmpty()) {
			for (Entry<String, Boolean> mentions : selection.entrySet()) {
				if (!mentions.getValue() && !mentions.getKey().equals(inReplyToUser)) {
				if (str.length()>0) str += ",";
					// A name missing from displayNames adds the text null through string
					// concatenation.
					str += displayNames.get(mentions.getKey());
				}
			}
		}
		return str;
	}
	
	/**
	 * Return the selected recipients, which includes in-reply-to, of a list representing the @-mentions
	 * @param mentions the selected users, in-reply-to user put first
	 * @return "Replying to" followed by the recipients, with the first one linkable
	 */
	public final SpannableStringBuilder buildReplyText(List<String> mentions) {
		String text = null;
		String firstMention = "";
		if (mentions!=null && !mentions.isEmpty()) {
			if (!TextUtils.isEmpty(inReplyToUser)) {
				// This edits the caller's list: the in-reply-to user is moved or inserted at index
				// 0.
				mentions.remove(inReplyToUser);
				mentions.add(0, inReplyToUser);
			}
			text = Touiteur.appContext.getResources().getString(R.string.replying_to);
			
			// One name gives "@a", and two give "@a", the and string, then "@b". Three or more
			// give the first name followed by the and_others string formatted with the remaining
			// count, e.g. 2 for [@a, @b, @c].
			for (int i=0,m=mentions.size(); i<m; ++i) {
				if (m==2 && i==1) firstMention += " "+Touiteur.appContext.getResources().getString(R.string.and);
				else if (i==1 && m>2) {
					firstMention += " " + String.format(Touiteur.appContext.getResources().getString(R.string.and_others), m-1);
					break;
				}
				if (firstMention.length()>0) firstMention += " ";
				firstMention += mentions.get(i);
			}
			text = text+" "+firstMention;
		} else if (inReplyToUser!=null) {
			firstMention = inReplyToUser;
			text = Touiteur.appContext.getResources().getString(R.string.replying_to)+" "+inReplyToUser;
		}
		return !TextUtils.isEmpty(text) ? linkify(text, firstMention) : null;
	}
	
	/**
	 * Try to tell which of the leading @-mentions are selected
	 * @param str "@user some text"
	 * @return a LinkedHashMap with one entry per leading @-mention in the String. Key is the name and value is {@link Boolean#TRUE}
	 */
	public final LinkedHashMap<String,Boolean> parseMentions(String str) {
		if (!TextUtils.isEmpty(str)) {
			// Cutting at start - 1 also drops the character just before the displayed range.
			if (textRange!=null && textRange.start>0) str = str.substring(0, textRange.start-1);
			// A leading space produces an empty first token, which ends parsing with an empty map.
			String[] mentions = str.split("\\s+");
			if (mentions!=null && mentions.length>0) {
				LinkedHashMap<String, Boolean> list = new LinkedHashMap<String, Boolean>();
				for (String name : mentions) {
					if (name==null || name.length()<=0) return list; // empty token, we're done
					if (!name.substring(0, 1).equals("@")) return list; // not a @-mention, we're done
					// Only applies when screenNames is filled; a token not among its keys is
					// skipped, yet scanning goes on to the next token.
					if (screenNames!=null && screenNames.get(name)==null && inReplyToUser!=null && !name.equals(inReplyToUser)) continue; // unknown screen name other than the in-reply-to user
					list.put(name, true);
				}
				return list;
			}
		}
		return null;
	}
	
	private SpannableStringBuilder linkify(String text, final String linkString)
	{
		SpannableStringBuilder span = null;
		if (!TextUtils.isEmpty(linkString)) {
			span = new SpannableStringBuilder(text);

			// Only the first occurrence of the link string in the text is spanned.
			final int linkStart = text.indexOf(linkString);
			final int linkEnd = linkStart+linkString.length();

			URLSpan linkified = new URLSpan(linkString) {
				
				@Override
				public void onClick(View widget) {
					ReplyRecipients.this.onClick(widget);
				}
				
				@Override
				public void updateDrawState(TextPaint ds) {
					if (settings==null) { super.updateDrawState(ds); return; }

					final int activeColor = colors.colorFor(ColorRole.Link);
					final int inactiveColor = colors.colorFor(ColorRole.Text);
					
					// Underline and None draw in the text color, and Color and None drop the
					// underline. Any other mode, ColorUnderline included, gets the link color and
					// an underline.
					if (settings.linkifyMode==LinkifyMode.Underline || settings.linkifyMode==LinkifyMode.None) ds.setColor(inactiveColor);
					else ds.setColor(activeColor);
					
					if (settings.linkifyMode==LinkifyMode.Color || settings.linkifyMode==LinkifyMode.None) ds.setUnderlineText(false);
					else ds.setUnderlineText(true);
				}
			};

			// Bold is added only with user colors on and a mode other than ColorUnderline and
			// Underline.
			boolean bold = settings!=null && settings.useUserColors && LinkifyMode.ColorUnderline != settings.linkifyMode && LinkifyMode.Underline != settings.linkifyMode;
			
			if (bold)
				span.setSpan(new StyleSpan(Typeface.BOLD), linkStart, linkEnd, 0);
			
			/*//linkify itself and attach a click listener\\*/
			span.setSpan(linkified, linkStart, linkEnd, 0);
		}
		
		return span;
	}
	
	@Override
	public void onClick(View v) {
		if(!selection.isEmpty()) {
			// The dialog edits copies held in parallel arrays in selection order, so toggles that
			// are never confirmed leave selection unchanged.
			final String[] names = new String[selection.size()];
			final boolean[] checked = new boolean[selection.size()];
			int i=0; for (Entry<String, Boolean> mentions : selection.entrySet()) {
				names[i] = mentions.getKey();
				checked[i] = mentions.getValue().booleanValue();
				i++;
			}
			
			ReplyUsersDialog dialog = new ReplyUsersDialog();
			dialog.excludedUser = inReplyToUser;
			dialog.show(context, names, checked, new ReplyUsersDialog.ReplyUsersListener() {

				@Override
				public void onItemToggled(int position, boolean isChecked) {
					checked[position] = isChecked;
				}

				@Override
				public void onConfirmed() {
					int i=0;
					for (CharSequence name : names) {
						// Positions match because the arrays were filled in the same iteration
						// order, and writing to existing keys keeps that order.
						selection.put(name.toString(), checked[i]);
						i++;
					}
					
					if (listener!=null) {
						List<String> selected = getSelectedRecipients();
						listener.onReceieversListChanged(selected, buildReplyText(selected), getOrderedRecipients());
					}
				}

			});
		}
		
	}
}
