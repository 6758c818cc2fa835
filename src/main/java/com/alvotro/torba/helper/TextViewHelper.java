/*
 * Renders HTML into a TextView and replaces each link with a clickable span. The span runs the
 * caller-supplied Runnable keyed by the link's URL, or does nothing when no Runnable matches. The
 * single-link overload wraps its href and Runnable in a one-entry map and delegates to the map
 * version.
 */
package com.alvotro.torba.helper;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TextViewHelper {

    public static void setTextViewHTML(TextView text, String html, Map<String, Runnable> runnables) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for (URLSpan span : urls) {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    // nothing
                }
            };

            // A null map or an unmatched URL keeps the no-op callback, so every link becomes
            // clickable but only mapped ones act.
            if (runnables != null && runnables.containsKey(span.getURL()))
                callback = runnables.get(span.getURL());

            makeLinkClickable(strBuilder, span, callback);
        }

        text.setText(strBuilder);
        text.setLinksClickable(true);
        // LinkMovementMethod is what routes touches to ClickableSpan.onClick; without it the spans
        // draw but never fire.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void setTextViewHTML(TextView text, String html, String href, Runnable runnable) {
        Map<String, Runnable> runnables = new HashMap<>();
        runnables.put(href, runnable);

        setTextViewHTML(text, html, runnables);
    }

    private static void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final Runnable callback) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                callback.run();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The new span reuses the URLSpan's range and flags. Removing the URLSpan afterwards drops
        // its default URL-opening click, which leaves the ClickableSpan as the only click handler
        // on that range.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
}
