/*
 * Clickable span holding a NetChapter: a click in a TextView with editable text calls download,
 * replaces the range the span covers with the chapter's spannable text, then removes the span.
 */
package com.tortevik.reader;

import android.text.Editable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.tortevik.reader.data.NetChapter;

public class ChapterLinkSpan extends ClickableSpan {

	private NetChapter chapter;

	public ChapterLinkSpan(NetChapter chapter) {
		this.chapter = chapter;
	}

	public final NetChapter getChapter() {
		return chapter;
	}

	@Override
	public void onClick(View widget) {
		Editable editable = ((TextView) widget).getEditableText();
		if (editable != null) {
			chapter.download();
			editable.replace(editable.getSpanStart(this),
					editable.getSpanEnd(this), chapter.getSpannableText());
			editable.removeSpan(this);
		}
	}

}
