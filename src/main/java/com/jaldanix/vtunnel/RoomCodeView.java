package com.jaldanix.vtunnel;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/** The six-digit room code field; a published (public) room shows in the success colour. */
public class RoomCodeView extends AppCompatEditText {
    public RoomCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPublished(boolean published) {
        setTextColor(ContextCompat.getColor(getContext(), published ? R.color.success : R.color.foreground));
    }
}
