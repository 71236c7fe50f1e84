/*
 * Adds an arrow-direction picker to a colour picker dialog for a link, and reports the chosen
 * start and end arrow strings to a listener. onCreate inflates a header holding four toggle
 * buttons and routes all their clicks through onButtonClick. That method clears every toggle,
 * checks the one clicked, and calls sendArrowState, so the buttons act as a radio group. Before
 * the user touches anything, readArrowState picks the button that matches the link's current
 * arrows through the same path, so the listener is also called once when the dialog is created.
 */
package com.prilenex.android.mapping.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.LinkModel;

import java.util.List;

import net.evvonor.R;

public class LinkStyleDialog2 extends ColorPickerDialog {
	
	private ToggleButton sourceButton;
	private ToggleButton destButton;
	private ToggleButton bothButton;
	private ToggleButton noneButton;	
	
	private LinkModel link;
	private OnArrowChangeListener onArrowChanged;
	
	/**
	 * Both strings are passed to the listener as arrow values, and DEFAULT_ARROW is also what
	 * readArrowState matches, ignoring case, to decide that an end has an arrow.
	 */
	public static final String NO_ARROW = "None";
	public static final String DEFAULT_ARROW = "Default";
	
	/**
	 * src is the start arrow value and dst is the end arrow value, each either NO_ARROW or
	 * DEFAULT_ARROW.
	 */
	public interface OnArrowChangeListener {
		void onArrowChanged(final String src, final String dst);
	}
	
	public LinkStyleDialog2(Context context, OnColorChangedListener onUIChange, OnArrowChangeListener onArrowChanged, LinkModel link, int color, List<Integer> swatchData) {
		super(context, onUIChange, color, swatchData);	
		
		this.link = link;
		this.onArrowChanged = onArrowChanged;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//header layout
        getLayoutInflater().inflate(R.layout.link_style_layout, cpWrapper.headerLayout);
        //force header padding
        cpWrapper.headerLayout.setPadding(ColorPickerWrapper.PADDING, ColorPickerWrapper.PADDING, 0, 0);
        
        //direction toggles
        sourceButton = (ToggleButton)findViewById(R.id.ArrowSourceButton);
        destButton = (ToggleButton)findViewById(R.id.ArrowDestButton);
        bothButton = (ToggleButton)findViewById(R.id.ArrowBothButton);
        noneButton = (ToggleButton)findViewById(R.id.ArrowNoneButton);
        
        // One shared listener serves all four toggles and tells them apart by view id in
        // onButtonClick.
        View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonClick(v.getId());
			}			        	
        };
        
        sourceButton.setOnClickListener(listener);  
        sourceButton.setPadding(0, App.dpiScale(15), 0, 0);
        sourceButton.setHeight(App.dpiScale(65));
        destButton.setOnClickListener(listener);
        destButton.setPadding(0, App.dpiScale(15), 0, 0);
        destButton.setHeight(App.dpiScale(65));;
        bothButton.setOnClickListener(listener);
        bothButton.setPadding(0, App.dpiScale(15), 0, 0);
        bothButton.setHeight(App.dpiScale(65));
        noneButton.setOnClickListener(listener);
        noneButton.setPadding(0, App.dpiScale(15), 0, 0);
        noneButton.setHeight(App.dpiScale(65));
        
        // This goes through onButtonClick, so it also calls sendArrowState and the listener hears
        // the link's existing state as soon as the dialog is created.
        readArrowState(link);
        
	}
		
	private void clearButtons() {
		sourceButton.setChecked(false);
		destButton.setChecked(false);
		bothButton.setChecked(false);
		noneButton.setChecked(false);
	}
	
	/**
	 * Clearing first keeps at most one toggle checked. An id that matches no case leaves all four
	 * unchecked, and sendArrowState then calls the listener not at all.
	 */
	private void onButtonClick(int id) {
		clearButtons();
		switch (id) {
		case R.id.ArrowBothButton:
			bothButton.setChecked(true);
			break;
		case R.id.ArrowSourceButton:
			sourceButton.setChecked(true);
			break;
		case R.id.ArrowDestButton:
			destButton.setChecked(true);
			break;
		case R.id.ArrowNoneButton:
			noneButton.setChecked(true);
			break;
		default:
			break;
		}
		
		sendArrowState();
	}
	
	/**
	 * Turns the checked toggle into a (start, end) pair: source gives (None, Default), dest gives
	 * (Default, None), both gives (Default, Default) and none gives (None, None). After
	 * onButtonClick at most one toggle is checked, so the listener is called at most once.
	 */
	private void sendArrowState() {
		if (sourceButton.isChecked()) {
			onArrowChanged.onArrowChanged(NO_ARROW, DEFAULT_ARROW);			
		}
		if (destButton.isChecked()) {
			onArrowChanged.onArrowChanged(DEFAULT_ARROW, NO_ARROW);			
		}
		if (bothButton.isChecked()) {
			onArrowChanged.onArrowChanged(DEFAULT_ARROW, DEFAULT_ARROW);		
		}
		if (noneButton.isChecked()) {
			onArrowChanged.onArrowChanged(NO_ARROW, NO_ARROW);			
		}
	}
	
	/**
	 * An end counts as an arrow only when its string equals "Default" ignoring case; anything else
	 * counts as no arrow. The four conditions do not overlap, so exactly one button is chosen. For
	 * example, startArrow "default" and endArrow "None" give startIsArrow true and endIsArrow
	 * false, so the dest button is chosen and (Default, None) is sent.
	 */
	private void readArrowState(LinkModel link) {
		//read start arrow state
		boolean startIsArrow = DEFAULT_ARROW.toLowerCase().equals(link.startArrow.toLowerCase());
		
		//read end arrow state
		boolean endIsArrow = DEFAULT_ARROW.toLowerCase().equals(link.endArrow.toLowerCase());

		//set state
		
		if (startIsArrow && endIsArrow) {
			onButtonClick(R.id.ArrowBothButton);			
		}
		if (!endIsArrow & startIsArrow) {
			onButtonClick(R.id.ArrowDestButton);			
		}
		if (!startIsArrow & endIsArrow) {
			onButtonClick(R.id.ArrowSourceButton);			
		}
		if (!startIsArrow && !endIsArrow) {
			onButtonClick(R.id.ArrowNoneButton);			
		}
	}

}
