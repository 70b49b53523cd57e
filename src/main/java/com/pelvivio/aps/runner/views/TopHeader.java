/*
 * Header bar built from the view_top_bar layout, holding a label, two alternative left buttons and
 * a right button. initViews inflates that layout into this view, looks up the four children and
 * hides all three buttons. A button therefore appears only after a setter shows it. setLeftButton
 * keeps the two left variants mutually exclusive, and each setLabel overload sets the text and
 * makes the label visible.
 */
package com.pelvivio.aps.runner.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

public class TopHeader extends RelativeLayout {
	
	/**
	 * Kept so initViews can inflate with the same context that was given to the constructor.
	 */
	private Context context;
	private TextView labelView;
	private Button leftButton;
	private Button leftBackButton;
	private Button rightButton;
	

	public TopHeader(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public TopHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public TopHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}
	
	private void initViews() {
		inflate(context, R.layout.view_top_bar, this);
		
		labelView = findViewById(R.id.textViewLabel);
		
		leftButton = findViewById(R.id.buttonLeft);
		leftBackButton = findViewById(R.id.buttonLeftBack);
		rightButton = findViewById(R.id.buttonRight);
		
		leftButton.setVisibility(View.GONE);
		leftBackButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
	}
	
	/**
	 * backStyle picks the back-styled variant and hides the other one, so only one left button
	 * shows at a time. resId is a string resource used as the button text.
	 */
	public void setLeftButton(int resId, View.OnClickListener listener, boolean backStyle) {
		if (backStyle) {
			leftBackButton.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.GONE);
			
			leftBackButton.setText(resId);
			leftBackButton.setOnClickListener(listener);
		} else {
			leftButton.setVisibility(View.VISIBLE);
			leftBackButton.setVisibility(View.GONE);
			
			leftButton.setText(resId);
			leftButton.setOnClickListener(listener);
		}
	}
	
	/**
	 * Only attaches the listener; this call does not change the right button's visibility.
	 */
	public void setRightButtonOnLongClickListener(View.OnLongClickListener listener) {
		rightButton.setOnLongClickListener(listener);
	}
	
	public void setLabel(String label) {
		labelView.setText(label);
		labelView.setVisibility(View.VISIBLE);
	}
	
	public void setLabel(int resId) {
		labelView.setText(resId);
		labelView.setVisibility(View.VISIBLE);
	}
}
