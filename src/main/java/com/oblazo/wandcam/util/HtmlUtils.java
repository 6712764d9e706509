/*
 * Renders HTML into a TextView and rewires its links so that a tap opens the link's URL through
 * the current screen activity.
 */
package com.oblazo.wandcam.util;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.oblazo.wandcam.app.AppState;

public class HtmlUtils {

    public static String wrapInDivs (String html)
    {
        // Turns each newline into a block boundary: "a\nb" becomes "<div>a</div><div>b</div>".
        return "<div>" + html.replace("\n", "</div><div>") + "</div>";
    }

    public static void setHtmlText (TextView view, String html)
    {
        applyHtml(view,  html);
    }

    private static void applyHtml (TextView view, String html)
    {
        CharSequence text = Html.fromHtml(html);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
        URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);

        for (URLSpan span : urls)
            makeLinksClickable(strBuilder, span);

        view.setText(strBuilder);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void makeLinksClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // Start, end and flags are read before removeSpan, after which the URLSpan has no
        // position; the replacement covers the same range with the same flags.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                // The activity is looked up at tap time, not when the text is set.
                AppState.getScreen().startActivity(i);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

}
