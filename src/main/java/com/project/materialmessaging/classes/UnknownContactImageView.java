/*
 * An image view that sets the unknown-contact drawable as its image when it is constructed.
 */
package com.project.materialmessaging.classes;

import android.content.Context;
import android.util.AttributeSet;

import com.project.materialmessaging.R;

public class UnknownContactImageView extends LockedImageView {

    public UnknownContactImageView(Context c, AttributeSet attrs) {
        super(c, attrs);
        setImageDrawable(c.getDrawable(R.drawable.unknown_contact));

    }
}
