/*
 * Sets the text through one shared ICU shaper; if shaping throws ArabicShapingException, the raw
 * text is shown instead.
 */
package ma.makhbar.utils;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;
import android.widget.TextView;

/**
 * Shapes Arabic letters into their joined presentation forms before they are shown. Other text
 * passes through unchanged.
 */
public class AndroidReshape {

	private static final ArabicShaping SHAPING = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);

	public static void setText(TextView textView, String text) {
		try {
			textView.setText(SHAPING.shape(text));
		} catch (ArabicShapingException e) {
			textView.setText(text);
		}
	}
}
