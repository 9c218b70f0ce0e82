/*
 * Joins text pieces into one styled CharSequence: buildSpannedText concatenates the pieces into a
 * SpannableStringBuilder and stretches each span over the whole result. formatMedium applies the
 * Medium text appearance at 20 dp scaled by system density, and formatBold applies a bold style.
 */
package com.hp.apmagent.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;

/**
 * To provide different style spans for texts.
 */
public class SpanFormatter {

    private static CharSequence buildSpannedText(CharSequence[] textSeqs, Object... spans) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Spans are attached at 0..0 before appending, then moved over the final text by
        // attachSpans.
        attachZeroLengthSpans(builder, spans);

        for (final CharSequence seq: textSeqs) {
            builder.append(seq);
        }

        attachSpans(builder, spans);
        return builder;
    }

    private static void attachZeroLengthSpans(Spannable str, Object[] spans) {
        for (final Object span: spans) {
            str.setSpan(span, 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private static void attachSpans(Spannable str, Object[] spans) {
        final int len = str.length();
        for (final Object span: spans) {
            // An EXCLUSIVE_EXCLUSIVE span cannot have zero length, so for empty input the span is
            // removed instead, giving an empty result without spans.
            if (len > 0) {
                str.setSpan(span, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                str.removeSpan(span);
            }
        }
    }

    public CharSequence formatMedium(Context context, CharSequence... textSeqs) {
        final float density = Resources.getSystem().getDisplayMetrics().density;
        // Size is 20 scaled by the system display density, for example 20 * 2.0 = 40 px; any
        // fraction is truncated.
        final int size = (int) (20 * density);
        return buildSpannedText(textSeqs, new TextAppearanceSpan(null, android.R.style.TextAppearance_Medium, size, null, null));
    }

    public CharSequence formatBold(CharSequence... textSeqs) {
        return buildSpannedText(textSeqs, new StyleSpan(Typeface.BOLD));
    }
}
