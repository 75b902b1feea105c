/*
 * An EditText that keeps an optional fixed prefix at the start of its text and appends an optional
 * suffix whenever it loses focus. setPrefix attaches PrefixWatcher, which snapshots the text
 * before each change and restores that snapshot when a focused edit would remove or alter the
 * prefix. onFocusChanged adds the prefix and drops the suffix on gaining focus, and adds the
 * suffix back on losing it, while a field holding only its prefix is emptied. setTextWithAffixes
 * and getStrippedText convert between the bare value and the displayed form.
 */
package de.talrovik.android.inviu.routes.customcontrols;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextEx extends EditText {
	
	/**
	 * Null means no prefix; setPrefix keeps this in step with the watcher, which calls
	 * prefix.length() without a null check.
	 */
	String prefix;
	/**
	 * The empty string means no suffix; every use calls suffix.equals or concatenates it, so it is
	 * expected to be non-null.
	 */
	String suffix = "";
	Context context;
	boolean focused;
	PrefixWatcher watcher;
	
	
	public EditTextEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		watcher = new PrefixWatcher();		
	}
	
	/**
	 * Every touch is consumed and super.onTouchEvent is never called, so a tap never places the
	 * cursor itself; for example, with prefix "+" and the cursor at 0, the cursor jumps to the
	 * end.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		requestFocus();
		
		//Move cursor to end
		if (prefix == null || (getSelectionStart() < prefix.length() || getSelectionEnd() < prefix.length()))
			setSelection(length());
		
		//Show soft input keyboard
		InputMethodManager mgr = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(this, InputMethodManager.SHOW_FORCED);
		
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		
		this.focused = focused;
		
		if (!focused) {
			// A field holding only its prefix, or nothing when there is no prefix, is cleared when
			// focus leaves.
			if(super.getText().toString().equals(prefix == null ? "" : prefix)) {
				setText("");
			} else {
				if(!suffix.equals("")) setText(super.getText().toString() + suffix);
			}
		} else {
			if(prefix != null) {
				// An empty or too-short field gets the prefix on focus; the text is set under a
				// plain text input type and the field then switches to a signed decimal number
				// type, the same switch the watcher makes.
				if(length() < prefix.length()) {
					setInputType(InputType.TYPE_CLASS_TEXT);
					setText(prefix);
					setSelection(length());
					
					setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
			}
			// Example: with suffix " m", "+12 m" becomes "+12" for editing.
			if(!suffix.equals("") && super.getText().toString().endsWith(suffix)) {
				String input=super.getText().toString();
				// Drops the suffix appended on the last blur.
				setText(input.substring(0, input.length()-suffix.length()));				
			}
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
		if (prefix != null)
			addTextChangedListener(watcher);
		else
			removeTextChangedListener(watcher);
	}
	
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	/**
	 * Example: prefix "+", suffix " m": "12" and "+12" both become "+12 m".
	 */
	public void setTextWithAffixes(String text) {
		// The prefix is added only when the given text does not already start with it.
		if(prefix == null || text.startsWith(prefix)) {
			setText(text + suffix);
		} else {
			setText(prefix + text + suffix);
		}
	}
	
	// Returns the entered text without prefix and suffix
	public Editable getStrippedText() {
		// When the prefix is null or longer than the text, only a trailing suffix is removed;
		// otherwise the prefix is cut as well, so "+12 m" yields "12" and a focused "+12" yields
		// "12".
		if(prefix == null || prefix.length() > super.getText().length()) {
			if(suffix.equals("")) {
				return super.getText();
			} else if(super.getText().toString().endsWith(suffix)) {
				return (Editable)super.getText().subSequence(0, super.getText().length()-suffix.length());
			} else {
				return (Editable)super.getText().subSequence(0, super.getText().length());
			}
		} else {
			if(suffix.equals("")) {
				return (Editable)super.getText().subSequence(prefix.length(), super.getText().length());
			} else if(super.getText().toString().endsWith(suffix)) {
				return (Editable)super.getText().subSequence(prefix.length(), super.getText().length()-suffix.length());
			} else {
				return (Editable)super.getText().subSequence(prefix.length(), super.getText().length()); 
			}
		}
	}
	
	class PrefixWatcher implements TextWatcher {
		
		String previousText = "";
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			//Unused
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
			this.previousText = s.toString();
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {

			boolean inputTypeChanged = false;
			// A text shorter than the prefix is restored under a plain text type and then switched
			// back to the numeric type.
			if(s.length() < prefix.length()) {
				setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
				inputTypeChanged = true;
			}
			// Only focused edits are reverted, so programmatic changes made while unfocused pass;
			// for example, deleting "+" from "+12" gives "12", which is replaced by the snapshot
			// "+12".
			if(isFocused() && (s.length() < prefix.length() ||  !s.subSequence(0, prefix.length()).toString().equals(prefix.toString()))) {
				s.replace(0, s.length(), previousText); 
			}
			if(inputTypeChanged) {
				setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
		}
	}
}
