/*
 * Row view that inflates a layout holding a checkbox, title, subtitle and icon into itself, and
 * forwards the Checkable calls to the inner CheckBox so the whole row can be treated as checkable.
 * It can be built in code from a title, subtitle and icon, or from XML using the text_and_checkbox
 * styleable attributes. The setters only ever reveal a child view: passing null leaves the
 * previous text and visibility unchanged, so they cannot hide a field. Click listeners are
 * attached to a clickable-area child instead of to the row itself.
 */
package com.cysadex.common.frontend;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;

public class TextAndCheckboxView extends RelativeLayout implements Checkable
{
    private static final Logger sLog = new Logger(TextAndCheckboxView.class);

    private final CheckBox mCheckbox;
    private final TextView mCheckboxTitle;
    private final TextView mCheckboxSubtitle;
    private final ImageView mCheckboxIcon;

    public TextAndCheckboxView(Context context,
                                      String title,
                                      String subtitle,
                                      Drawable icon)
    {
        super(context);

        // inflate attaches the layout to this view, so it must run before the findViewById lookups
        // below, which would otherwise return null.
        inflate(context, R.layout.text_and_checkbox_view, this);

        mCheckbox = (CheckBox)findViewById(R.id.checkbox);
        mCheckboxTitle = (TextView)findViewById(R.id.checkbox_title);
        mCheckboxSubtitle = (TextView)findViewById(R.id.checkbox_subtitle);
        mCheckboxIcon = (ImageView)findViewById(R.id.checkbox_icon);

        setCheckboxTitle(title);
        setCheckboxSubtitle(subtitle);
        setCheckboxIcon(icon);
    }

    public TextAndCheckboxView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        inflate(context, R.layout.text_and_checkbox_view, this);

        mCheckbox = (CheckBox)findViewById(R.id.checkbox);
        mCheckboxTitle = (TextView)findViewById(R.id.checkbox_title);
        mCheckboxSubtitle = (TextView)findViewById(R.id.checkbox_subtitle);
        mCheckboxIcon = (ImageView)findViewById(R.id.checkbox_icon);

        // Only the checked state, title and subtitle are read from XML; there is no icon
        // attribute, so the icon keeps whatever the layout gives it.
        TypedArray a = context.obtainStyledAttributes(attrs,
                                                      R.styleable.text_and_checkbox);
        // The box defaults to unchecked.
        mCheckbox.setChecked(a.getBoolean(R.styleable.text_and_checkbox_checkboxChecked,
                                          false));
        setCheckboxTitle(a.getString(R.styleable.text_and_checkbox_checkboxTitle));
        setCheckboxSubtitle(a.getString(R.styleable.text_and_checkbox_checkboxSubtitle));
        // Returns the TypedArray to the framework's pool; it must not be read after this.
        a.recycle();
    }

    @Override
    public boolean isChecked()
    {
        sLog.debug("isChecked");
        return mCheckbox.isChecked();
    }

    @Override
    public void setChecked(boolean isChecked)
    {
        sLog.debug("setChecked: ", isChecked);
        mCheckbox.setChecked(isChecked);
    }

    @Override
    public void toggle()
    {
        // Goes through the CheckBox, so a listener set via setOnCheckedChangeListener fires when
        // the state changes.
        mCheckbox.toggle();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        // Installed on the inner CheckBox, so it fires for changes made in code through setChecked
        // or toggle as well as for user taps.
        mCheckbox.setOnCheckedChangeListener(listener);
    }

    /**
     * A null title is ignored rather than clearing or hiding the existing text; the same holds for
     * the subtitle and icon setters.
     */
    public void setCheckboxTitle(String title)
    {
        if (title != null)
        {
            mCheckboxTitle.setText(title);
            mCheckboxTitle.setVisibility(VISIBLE);
        }
    }

    public void setCheckboxSubtitle(String subtitle)
    {
        if (subtitle != null)
        {
            mCheckboxSubtitle.setText(subtitle);
            mCheckboxSubtitle.setVisibility(VISIBLE);
        }
    }

    public void setCheckboxIcon(Drawable icon)
    {
        if (icon != null)
        {
            mCheckboxIcon.setImageDrawable(icon);
            mCheckboxIcon.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener click)
    {
        // Overrides the normal behaviour: the listener goes to the checkbox_clickable_area child,
        // so taps outside that area do not reach it, and the row itself gets no listener.
        findViewById(R.id.checkbox_clickable_area).setOnClickListener(click);
    }
}
