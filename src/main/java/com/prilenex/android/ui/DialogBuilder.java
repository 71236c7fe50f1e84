/*
 * Builds the app's Android dialogs: each public method returns a Dialog that has been created but
 * not shown, and the caller decides when to show it. Button handlers do one of three things: fire
 * event objects on the EventManager taken from the activity's RoboGuice injector, call a callback
 * interface the caller supplies, or start an activity directly. Dialogs with a custom layout find
 * their controls by view tag or id, so each layout must contain every tag and id the method looks
 * up. Choices based on file state go through getFileStateDialog. It decodes a state bitmask with
 * ConflictManagerImpl.getMetaStates and hands off to one of two private builders.
 */
package com.prilenex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.prilenex.android.HomeActivity;
import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.rss.RssItem;
import com.prilenex.android.manager.rss.RssManager;
import com.prilenex.android.manager.rss.event.OnRssCurrentItem;
import com.prilenex.android.manager.rss.impl.RssManagerImpl;
import com.prilenex.android.manager.ui.IntroManager;
import com.prilenex.android.manager.ui.impl.IntroManagerImpl;
import com.prilenex.android.manager.uri.ConflictManager;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.impl.ConflictManagerImpl;
import com.prilenex.android.mapping.App;
import com.prilenex.android.ui.event.ConflictResolutionActionEvent;
import com.prilenex.android.ui.event.OnConnectTermsAcceptedEvent;
import com.prilenex.android.ui.event.OnDeleteConfirmEvent;
import com.prilenex.android.ui.event.OnDiscardConfirmEvent;
import com.prilenex.android.ui.event.OnDiscardEditDialogEvent;
import com.prilenex.android.ui.event.OnFileStateDownloadLatestEvent;
import com.prilenex.android.ui.event.OnFileStateProceedEvent;
import com.prilenex.android.ui.event.OnMapConversionRequest;
import com.prilenex.android.ui.event.OnNewMapNamedEvent;
import com.prilenex.android.ui.event.OnOpenEditEvent;
import com.prilenex.android.ui.event.OnProgramTermsAcceptedEvent;
import com.prilenex.android.ui.event.OnSkipVersionCheckEvent;
import com.prilenex.android.util.Logger;

import java.util.List;

import net.evvonor.R;

import org.apache.commons.io.FilenameUtils;

import roboguice.RoboGuice;
import roboguice.event.EventManager;

/**
 * Keeps no state for any single dialog. All three fields are set once in the constructor and
 * shared by every dialog it builds, so one instance can produce any number of dialogs.
 */
public class DialogBuilder {

    /**
     * Log tag passed to Logger by the launch-check dialog's Skip handler.
     */
    private final static String TAG = "DialogBuilder";

    /**
     * Inflater of the activity given to the constructor. Most methods inflate with it even when
     * their own Context argument is a different object; getMapNameDialog is the only one that uses
     * its argument's inflater instead.
     */
    final LayoutInflater layoutInflater;
    /**
     * Every event the dialogs fire goes through this manager, so only observers registered on this
     * same EventManager instance receive the dialogs' results.
     */
    final EventManager eventManager;
    /**
     * Used only by getRssPreview, to turn the RSS preview on or off from its checkbox.
     */
    final RssManager rssManager;

    @Inject
	public DialogBuilder(Activity activity) {
	    // The injector is looked up from the given activity, so the event manager is whatever
	    // instance that injector provides for this context.
	    Injector injector = RoboGuice.getInjector(activity);
		eventManager = injector.getInstance(EventManager.class);
		layoutInflater = activity.getLayoutInflater();

        // The RSS manager is constructed directly rather than taken from the injector. It shares
        // the same event manager and reads through the activity's content resolver.
        ContentWrapper contentWrapper = new ContentWrapper(null, activity.getContentResolver());
        rssManager = new RssManagerImpl(eventManager, contentWrapper);
	}


	/**
	 * Reads the folder name from the rename-folder layout, which is reused here. The name is
	 * trimmed and then passed through App.fat32SafeFilename. A NewFolderCommand is fired only when
	 * that call returns non-null; Cancel has a null listener and just dismisses.
	 */
	public Dialog getNewFolderDialog(Context activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View view = layoutInflater.inflate(
				R.layout.dialog_title_rename_folder, null);

		// findViewWithTag returns null when no view carries the tag, so the layout must hold an
		// EditText tagged UserInput. Otherwise the OK handler fails when it reads the text.
		final EditText userInput = (EditText) view.findViewWithTag("UserInput");

		builder.setTitle(null);
		builder.setView(view);

		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String title = userInput.getText().toString()
						.trim();
				title = App.fat32SafeFilename(title);

				// A null result means the name was rejected: no command is fired, yet the dialog
				// still closes, because AlertDialog's own buttons dismiss once their listener
				// returns.
				if (title != null)
					eventManager.fire(new NewFolderCommand(title));
			}
		};

		builder.setPositiveButton(android.R.string.ok, onPositive);
		builder.setNegativeButton(android.R.string.cancel, null);

		Dialog newFolderDialog = builder.create();
		// Asks for the soft keyboard to show when the dialog window gains focus. This can be set
		// before show() because create() has already produced the window.
		newFolderDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return newFolderDialog;
	}

    /**
     * Pre-fills the input with the item's current base name and fires RenameCommand with the item
     * and the cleaned-up new name. Cancel only dismisses.
     */
    public Dialog getRenameDialog(Context activity, final Meta item) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View view;

		// Items whose type is FILE in any letter case get the file layout; every other type gets
		// the folder layout. A null type throws here, before anything is inflated.
		if (item.getType().equalsIgnoreCase("FILE")) {
            view =
		    layoutInflater.inflate(R.layout.dialog_title_rename_file, null);
        } else {
            view =
		    layoutInflater.inflate(R.layout.dialog_title_rename_folder, null);
        }

		final EditText userInput = (EditText) view.findViewWithTag("UserInput");

		builder.setTitle(null);
		builder.setView(view);

		// Set default name.
        String itemName = FilenameUtils.getBaseName(item.getName());

		// FilenameUtils.getBaseName drops the directory part and the last extension. For example,
		// "plans/trip.v2.map" becomes "trip.v2", so the field shows only the base name.
		userInput.setText(itemName);

		// Handle positive button.
        DialogInterface.OnClickListener onPositive =
                new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Unlike the new-folder dialog, the text is not trimmed here, so leading and
				// trailing spaces reach App.fat32SafeFilename exactly as typed.
				String title = userInput.getText().toString();
				title = App.fat32SafeFilename(title);

				if (title != null)
					eventManager.fire(new RenameCommand(item, title));
			}
		};

		// Set the cursor at the end of the string.
		userInput.setSelection( itemName.length() );

		builder.setPositiveButton(android.R.string.ok, onPositive);
		builder.setNegativeButton(android.R.string.cancel, null);

		// Show the soft input to the world.
		Dialog renameDialog = builder.create();
		renameDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return renameDialog;
	}

	/**
	 * Offers four actions through buttons inside the custom layout: upload as new, do nothing,
	 * discard the local edit, or open it. Each action fires its event for the item and then closes
	 * the dialog.
	 */
	public Dialog getConflictVersionDialog(Context activity, final Meta item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View view =
			layoutInflater.inflate(R.layout.dialog_conflict_version, null);

		builder.setTitle(null);
        builder.setView(view);

		// These are ordinary buttons in the inflated layout, not AlertDialog buttons, so they
		// never dismiss the dialog by themselves. That is why every listener below calls
		// d.dismiss() explicitly.
		final Button uploadNewButton = (Button) view.findViewWithTag("upload_new");
		final Button doNothingButton = (Button) view.findViewWithTag("do_nothing");
		final Button discardButton   = (Button) view.findViewWithTag("discard");
		final Button openButton      = (Button) view.findViewWithTag("open");

        // The dialog is created before the listeners are attached so each listener can capture it.
        // Attaching after create() still works because the dialog displays these same view
        // objects.
        final Dialog d = builder.create();  // must declare final for use in anon inner classes

        uploadNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Upload-as-new and do-nothing share one event type and differ only in the
                // Resolution value, so a listener must switch on the resolution to tell them
                // apart.
                eventManager.fire(new ConflictResolutionActionEvent(item,
                             ConflictResolutionActionEvent.Resolution.UPLOAD_AS_NEW));
                d.dismiss();
            }
        });

        discardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Discard fires OnDiscardEditDialogEvent, not OnDiscardConfirmEvent. In this class
                // the confirm event is fired only by getDiscardEditDialog's OK button.
                eventManager.fire(new OnDiscardEditDialogEvent(item));
                d.dismiss();
            }
        });

        doNothingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new ConflictResolutionActionEvent(item,
                                 ConflictResolutionActionEvent.Resolution.DO_NOTHING));
                d.dismiss();
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Open fires OnOpenEditEvent with the same item the dialog was built for; no
                // resolution value is attached.
                eventManager.fire(new OnOpenEditEvent(item));
                d.dismiss();
            }
        });

        return d;
    }

	/**
	 * Same four actions and the same events as getConflictVersionDialog, over its own layout. The
	 * discard and open buttons are looked up after create(), which changes nothing because the
	 * view tree already exists.
	 */
	public Dialog getConflictUnspecifiedDialog(Context activity, final Meta item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View view =
			layoutInflater.inflate(R.layout.dialog_conflict_unspecified, null);

		builder.setTitle(null);
		builder.setView(view);

		final Button uploadNewButton = (Button) view.findViewWithTag("upload_new");
        final Button doNothingButton = (Button) view.findViewWithTag("do_nothing");

        final Dialog d = builder.create();

        uploadNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new ConflictResolutionActionEvent(item,
                                  ConflictResolutionActionEvent.Resolution.UPLOAD_AS_NEW));
                d.dismiss();
            }
        });

        doNothingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new ConflictResolutionActionEvent(item,
                                  ConflictResolutionActionEvent.Resolution.DO_NOTHING));
                d.dismiss();
            }
        });

        final Button discardButton   = (Button) view.findViewWithTag("discard");
        discardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new OnDiscardEditDialogEvent(item));
                d.dismiss();
            }
        });

        final Button openButton      = (Button) view.findViewWithTag("open");
        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new OnOpenEditEvent(item));
                d.dismiss();
            }
        });

        return d;
    }

	/**
	 * Same four actions and events again, this time over the read-only conflict layout.
	 */
	public Dialog getConflictReadonlyDialog(Context activity, final Meta item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View view =
			layoutInflater.inflate(R.layout.dialog_conflict_readonly, null);

		builder.setTitle(null);
		builder.setView(view);

		final Button uploadNewButton = (Button) view.findViewWithTag("upload_new");
        final Button doNothingButton = (Button) view.findViewWithTag("do_nothing");

        final Dialog d = builder.create();

        uploadNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new ConflictResolutionActionEvent(item,
                                  ConflictResolutionActionEvent.Resolution.UPLOAD_AS_NEW));
                d.dismiss();
            }
        });

        final Button discardButton   = (Button) view.findViewWithTag("discard");
        discardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new OnDiscardEditDialogEvent(item));
                d.dismiss();
            }
        });

        doNothingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new ConflictResolutionActionEvent(item,
                                  ConflictResolutionActionEvent.Resolution.DO_NOTHING));
                d.dismiss();
            }
        });

        final Button openButton      = (Button) view.findViewWithTag("open");
        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new OnOpenEditEvent(item));
                d.dismiss();
            }
        });

        return d;
    }

	/**
	 * Has three actions and no do-nothing button, so the layout needs no do_nothing tag. The
	 * button tagged upload_new fires RELOCATE_ITEM here instead of UPLOAD_AS_NEW, so the same tag
	 * means a different resolution in this dialog.
	 */
	public Dialog getConflictParentReadonlyDialog(Context activity, final Meta item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View view =
			layoutInflater.inflate(R.layout.dialog_conflict_parent_readonly, null);

		builder.setTitle(null);
		builder.setView(view);

		final Button uploadNewButton = (Button) view.findViewWithTag("upload_new");

        final Dialog d = builder.create();

        uploadNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new ConflictResolutionActionEvent(item,
                                     ConflictResolutionActionEvent.Resolution.RELOCATE_ITEM));
                d.dismiss();
            }
        });

        final Button discardButton   = (Button) view.findViewWithTag("discard");
        discardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new OnDiscardEditDialogEvent(item));
                d.dismiss();
            }
        });

        final Button openButton      = (Button) view.findViewWithTag("open");
        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new OnOpenEditEvent(item));
                d.dismiss();
            }
        });

        return d;
    }

	/**
	 * Wires two actions, upload as new and do nothing. Both are reported as
	 * ConflictResolutionActionEvent and each closes the dialog afterwards.
	 */
	public Dialog getConflictMissingDialog(Context activity, final Meta item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View view =
			layoutInflater.inflate(R.layout.dialog_conflict_version, null);

		builder.setTitle(null);
		builder.setView(view);

		final Button uploadNewButton = (Button) view.findViewWithTag("upload_new");
		final Button doNothingButton = (Button) view.findViewWithTag("do_nothing");

        final Dialog d = builder.create();

        uploadNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new ConflictResolutionActionEvent(item,
                                      ConflictResolutionActionEvent.Resolution.UPLOAD_AS_NEW));
                d.dismiss();
            }
        });

        doNothingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new ConflictResolutionActionEvent(item,
                      ConflictResolutionActionEvent.Resolution.DO_NOTHING));
                d.dismiss();
            }
        });

        return d;
    }

	/**
	 * Four actions over the checked-out layout, with the same events as the version dialog. The
	 * order in which listeners are attached does not matter, because each button gets exactly one
	 * listener.
	 */
	public Dialog getConflictCheckedoutDialog(Context activity, final Meta item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View view =
			layoutInflater.inflate(R.layout.dialog_conflict_checkedout, null);

		builder.setTitle(null);
		builder.setView(view);

		final Button uploadNewButton = (Button) view.findViewWithTag("upload_new");
		final Button doNothingButton = (Button) view.findViewWithTag("do_nothing");

        final Dialog d = builder.create();

        uploadNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new ConflictResolutionActionEvent(item,
                                      ConflictResolutionActionEvent.Resolution.UPLOAD_AS_NEW));
                d.dismiss();
            }
        });

        final Button discardButton   = (Button) view.findViewWithTag("discard");
        discardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new OnDiscardEditDialogEvent(item));
                d.dismiss();
            }
        });

        final Button openButton      = (Button) view.findViewWithTag("open");
        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new OnOpenEditEvent(item));
                d.dismiss();
            }
        });

        doNothingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventManager.fire(new ConflictResolutionActionEvent(item,
                                     ConflictResolutionActionEvent.Resolution.DO_NOTHING));
                d.dismiss();
            }
        });

        return d;
    }

    /**
     * The cameraMode flag is captured by the OK handler and becomes an extra on the Intent carried
     * by OnNewMapNamedEvent.
     */
    public Dialog getNewMapNameDialog(Context activity, final boolean cameraMode) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View view =
		    layoutInflater.inflate(R.layout.dialog_title_new_map, null);

		final EditText userInput = (EditText) view.findViewWithTag("UserInput");

		builder.setTitle(null);
		builder.setView(view);

		// Handle positive button.
        DialogInterface.OnClickListener onPositive =
                new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				String title = userInput.getText().toString().trim();
				// The field is cleared right after it is read, so if this same dialog object is
				// shown again it opens empty.
				userInput.setText("");

				// As in the folder dialogs, a null result from App.fat32SafeFilename fires
				// nothing; the dialog still closes.
				title = App.fat32SafeFilename(title);

				if (title != null) {
					// A fresh Intent is made on every click. When cameraMode is false it carries
					// no extras at all, so a listener should read launch_camera_mode with a false
					// default.
					Intent intent = new Intent();

					if (cameraMode)
						intent.putExtra("launch_camera_mode",true);

					eventManager.fire(new OnNewMapNamedEvent(title,intent));
				}
			}
		};

		builder.setPositiveButton(android.R.string.ok, onPositive);
		builder.setNegativeButton(android.R.string.cancel, null);

		// Show the soft input to the world.
		Dialog newMapDialog = builder.create();
		newMapDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return newMapDialog;
	}

	/**
	 * Not cancelable, so the back key cannot close it. The user must press OK, which fires
	 * OnMapConversionRequest with the item, the conversion target and its MIME type, or Cancel,
	 * whose null listener only dismisses.
	 */
	public Dialog getMapConversionRequired(final Activity activity,
			final Meta item, final Meta convertItem,
			final String convertMime) {

		final View textEntryView = layoutInflater.inflate(
				R.layout.dialog_conversion_required, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setView(textEntryView);

		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				eventManager.fire(new OnMapConversionRequest(item,
						convertItem, convertMime));
			}
		};
		builder.setPositiveButton(android.R.string.ok, onPositive);

		DialogInterface.OnClickListener onNegative = null;

		builder.setNegativeButton(android.R.string.cancel, onNegative);

		return builder.create();
	}

	/**
	 * Throws NullPointerException for a null item before inflating anything. A missing item
	 * therefore fails when the dialog is built, not later when Skip is clicked.
	 */
	public Dialog getVersionCheckDialog(final Activity activity, final Meta item) {

		if (item == null) {
			throw new NullPointerException();
		}

		final View textEntryView = layoutInflater.inflate(
				R.layout.dialog_version_check, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// Find our tip button, and add a click listener that goes to the help
		// URL.
		Button tipButton = (Button) textEntryView
				.findViewById(R.id.dialog_connect_version_check_tip);
		// The help URL is read from App once, when the dialog is built, and stored in the
		// listener. Because the tip button belongs to the layout, pressing it opens the browser
		// without closing the dialog.
		tipButton.setOnClickListener(new OnVersionCheckTipButtonClick(
				App.getHelpUrl(activity), activity));

		// Non-cancelable with a single Skip button, so the user can leave only through Skip, which
		// fires OnSkipVersionCheckEvent for the item.
		builder.setCancelable(false);
		builder.setView(textEntryView);

		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				eventManager.fire(new OnSkipVersionCheckEvent(item));
			}
		};
		builder.setPositiveButton(R.string.connect_dialog_version_check_skip,
				onPositive);

		return builder.create();
	}

	/**
	 * Same shape as the version-check dialog, but Skip calls callback.onSkip() directly instead of
	 * firing an event. The callback must be non-null, or the Skip click throws.
	 */
	public Dialog getLaunchCheckDialog(final Activity activity,
			final Meta item, final HomeActivity.OnLaunchCheckCallback callback) {

		if (item == null) {
			throw new NullPointerException();
		}

		final View textEntryView = layoutInflater.inflate(
				R.layout.dialog_launch_check, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setCancelable(false);
		builder.setView(textEntryView);

		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Logger.log(TAG, "Broadcasting launch check event");
				callback.onSkip();

			}
		};

		builder.setPositiveButton(R.string.connect_dialog_version_check_skip,
				onPositive);

		return builder.create();
	}

	/**
	 * Cancelable dialog with one button labelled with the abort string. A null item throws before
	 * the layout is inflated.
	 */
	public Dialog getFileDownloadDialog(final Activity activity, final Meta item) {

		if (item == null) {
			throw new NullPointerException();
		}

		final View versionSub = layoutInflater.inflate(
				R.layout.dialog_file_state_download_file, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setCancelable(true);
		builder.setView(versionSub);

		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		builder.setPositiveButton(
			activity.getString(R.string.dialog_button_abort), onPositive);

		return builder.create();
	}


	/**
	 * Decodes the state bitmask once to pick a dialog. A FILE_VERSION_INCORRECT flag overrides all
	 * others and leads to the download-latest dialog. Otherwise the raw mask goes to the
	 * not-editable dialog, which decodes it again to list reasons. For example, a mask holding
	 * both FILE_VERSION_INCORRECT and FILE_READ_ONLY shows only the version dialog, so the
	 * read-only reason is never listed.
	 */
	public Dialog getFileStateDialog(final Activity activity, final Meta item,
            final Meta serverItem, final long state, final HomeActivity.LaunchPack launchPack) {

		if (item == null) {
			throw new NullPointerException();
		}

		// Starts as true, so any decoded list without FILE_VERSION_INCORRECT, including an empty
		// one, leads to the not-editable dialog. There an empty list ends up showing the
		// unknown-reason text.
		boolean versionOk = true;

		final List<ConflictManager.META_STATE> states = ConflictManagerImpl
				.getMetaStates(state);

		if (states.contains(ConflictManager.META_STATE.FILE_VERSION_INCORRECT)) {
			versionOk = false;
		}

		return (versionOk) ? getFileNotEditableDialog(activity, item, launchPack, state)
						   : getFileVersionDialog(activity, item, serverItem, launchPack);
    }

    /**
     * Positive fires OnFileStateDownloadLatestEvent with the launch pack's item, not the item
     * parameter, together with serverItem. Negative fires OnFileStateProceedEvent with the launch
     * pack. The dialog is cancelable, so back closes it without firing either event.
     */
    private Dialog getFileVersionDialog(final Activity activity, final Meta item,
                     final Meta serverItem, final HomeActivity.LaunchPack launchPack) {

        if (item == null) {
            throw new NullPointerException();
        }

        final View versionSub = layoutInflater.inflate(R.layout.dialog_file_state_cache_version, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setCancelable(true);
        builder.setView(versionSub);

        DialogInterface.OnClickListener onPositive =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    eventManager.fire(new OnFileStateDownloadLatestEvent(
                                      launchPack.getItem(), serverItem));
                }
            };

        DialogInterface.OnClickListener onNegative =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        eventManager.fire(new OnFileStateProceedEvent(launchPack));
                    }
                };

        builder.setPositiveButton(
                activity.getString(R.string.dialog_button_download_latest), onPositive);

        builder.setNegativeButton(
                activity.getString(R.string.dialog_button_skip), onNegative);

        return builder.create();
    }

	/**
	 * Turns each decoded state into an HTML list entry and shows the list in the reason TextView.
	 * Proceed fires OnFileStateProceedEvent with the launch pack; back dismisses without firing
	 * anything.
	 */
	private Dialog getFileNotEditableDialog(final Activity activity, final Meta item,
			final HomeActivity.LaunchPack launchPack, final long stateMask) {

		if (item == null) {
			throw new NullPointerException();
		}

		final View versionSub = layoutInflater.inflate(
				R.layout.dialog_file_state_not_editable, null);

		TextView reasonText = (TextView) versionSub
				.findViewById(R.id.dialog_file_state_not_editable_reason_textview);

		List<ConflictManager.META_STATE> states = ConflictManagerImpl.getMetaStates(stateMask);

		// Collects the entries, each wrapped as <li>…</li><br/>. The whole string is wrapped in
		// <ul> after the loop.
		String reasons = "";

		for (ConflictManager.META_STATE state : states) {
			// The switch has no default, so states not named here, including
			// FILE_VERSION_INCORRECT, add nothing.
			switch (state) {
			case FILE_READ_ONLY:
				reasons += String
						.format(
								"<li>%s</li><br/>",
								activity
										.getString(R.string.dialog_message_file_readonly));
				break;
			// The three checkout states share one message, and the contains check adds it only
			// once. For example, CHECKOUT_CHECKED_OUT plus CHECKOUT_INVALID_TOKEN gives a single
			// checked-out line.
			case CHECKOUT_CHECKED_OUT:
			case CHECKOUT_INVALID_TOKEN:
			case CHECKOUT_NO_LOCAL_TOKEN:
                String value =
                        String.format("<li>%s</li><br/>",
                        activity.getString(R.string.dialog_message_file_checkedout));
                        // Prevent identical (but multiple occurrences of the) strings
                        if (!reasons.contains(value)) {
                            reasons += value;
                        }
                break;
			// The vetoed message is appended without a contains check, unlike the shared checkout
			// message above.
			case CHECKOUT_VETOED:
				reasons += String
						.format(
								"<li>%s</li><br/>",
								activity
										.getString(R.string.dialog_message_file_checkoutvetoed));
				break;
            }
		}

		// When no state produced text, a single unknown-reason entry is shown, so the list is
		// never empty.
		if (reasons.trim().length() == 0) {
			reasons = String
					.format(
							"<li>%s</li><br/>",
							activity
									.getString(R.string.dialog_message_file_unknown));
		}

		// Html.fromHtml turns the markup into styled text for the TextView. The message strings
		// are inserted as they are, so any markup inside them is interpreted too.
		Spanned value = Html.fromHtml(String.format("<ul>%s</ul>",
				reasons));

		reasonText.setText(value);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setCancelable(true);
		builder.setView(versionSub);

		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				eventManager.fire(new OnFileStateProceedEvent(launchPack));
			}
		};

		builder.setPositiveButton(
			activity.getString(R.string.dialog_button_proceed), onPositive);

		return builder.create();
	}

	/**
	 * OK fires OnDeleteConfirmEvent for the item; Cancel has a null listener and only dismisses.
	 * getDeleteFolderDialog fires the same event, and only the texts differ.
	 */
	public Dialog getDeleteMapDialog(final Activity activity, final Meta item) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.title_dialog_delete_title);
		builder.setIcon(R.drawable.marker_exclamation_mark);
		builder.setMessage(R.string.title_dialog_delete_message);

		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				eventManager.fire(new OnDeleteConfirmEvent(item));
			}
		};
		builder.setPositiveButton(android.R.string.ok, onPositive);

		DialogInterface.OnClickListener onNegative = null;
		builder.setNegativeButton(android.R.string.cancel, onNegative);
		return builder.create();
	}

	/**
	 * OK fires OnDiscardConfirmEvent, and this is the only place in the class that fires it.
	 * Cancel and back only dismiss.
	 */
	public Dialog getDiscardEditDialog(final Activity activity, final Meta item) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dialog_discard_title);
		builder.setIcon(R.drawable.marker_exclamation_mark);
		builder.setMessage(R.string.dialog_discard_message);

		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface _dialog, int which) {
				eventManager.fire(new OnDiscardConfirmEvent(item));
			}
		};
		builder.setPositiveButton(android.R.string.ok, onPositive);

		DialogInterface.OnClickListener onNegative = null;
		builder.setNegativeButton(android.R.string.cancel, onNegative);

		return builder.create();
	}

	/**
	 * Folder variant of the delete confirmation. It fires the same OnDeleteConfirmEvent with
	 * folder-specific title and message, so listeners must tell maps from folders by the item
	 * itself.
	 */
	public Dialog getDeleteFolderDialog(final Activity activity, final Meta item) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(R.string.connect_dialog_delete_folder_title);
		builder.setIcon(R.drawable.marker_exclamation_mark);
		builder.setMessage(R.string.connect_dialog_delete_folder_message);

		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				eventManager.fire(new OnDeleteConfirmEvent(item));
			}
		};

		builder.setPositiveButton(android.R.string.ok, onPositive);

		DialogInterface.OnClickListener onNegative = null;

		builder.setNegativeButton(android.R.string.cancel, onNegative);

		return builder.create();
	}

	/**
	 * Non-cancelable with only a Cancel button. It closes either through Cancel, which calls
	 * onCacheCallback.onAbort(), or when code dismisses it.
	 */
	public Dialog getDownloadRemoteFileDialog(final Activity activity,
			final Meta item, final HomeActivity.OnCacheCallback onCacheCallback) {

		final View textEntryView = layoutInflater.inflate(
				R.layout.dialog_download_remote_file, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setCancelable(false);
		builder.setView(textEntryView);

		DialogInterface.OnClickListener onNegative = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onCacheCallback.onAbort();
			}
		};

		builder.setNegativeButton(android.R.string.cancel, onNegative);
		return builder.create();
	}

	/**
	 * Fills the terms format string with the two link strings, in that order, and then parses the
	 * result as HTML for the message.
	 */
	public Dialog getConnectTermsDialog(final Activity activity) {

		String title = activity.getString(R.string.connect_terms_program_and_connect);

		String programLink = activity.getString(R.string.connect_terms_program_link);
		String connectLink = activity.getString(R.string.connect_terms_connect_link);

		title = String.format(title, programLink, connectLink);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(Html.fromHtml(title));

		DialogInterface.OnClickListener onPositive =
                                        new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				eventManager.fire(new OnConnectTermsAcceptedEvent());

			}
		};

		// The only button is accept. The builder keeps its default cancelable setting, so back
		// closes the dialog without firing OnConnectTermsAcceptedEvent.
		builder.setPositiveButton(R.string.connect_eula_accept, onPositive);

		return builder.create();
	}

	/**
	 * Like the connect terms dialog but with a single link argument. isSkip is passed unchanged
	 * into OnProgramTermsAcceptedEvent when accept is pressed.
	 */
	public Dialog getProgramTermsDialog(final Activity activity,
			final boolean isSkip) {

		String title = activity.getString(R.string.connect_terms_program);

		String programLink = activity
				.getString(R.string.connect_terms_program_link);

		title = String.format(title, programLink);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(Html.fromHtml(title));

		 DialogInterface.OnClickListener onPositive =
                                           new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				eventManager.fire(new OnProgramTermsAcceptedEvent(isSkip));

			}
		};
		builder.setPositiveButton(R.string.connect_eula_accept, onPositive);

		return builder.create();
	}

	/**
	 * Shows the welcome text formatted with the username. The OK button's null listener only
	 * dismisses, and no event is fired.
	 */
	public Dialog getNewConnectUser(final Activity activity, final String username) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setCancelable(true);
		builder.setIcon(R.drawable.icon);

		String message = String.format(activity
				.getString(R.string.connect_signup_welcome_text), username);

		builder.setMessage(message);

		DialogInterface.OnClickListener onPositive = null;
		builder.setPositiveButton(android.R.string.ok, onPositive);

		return builder.create();
	}

	public Dialog getPasswordError(final Activity activity,
			final String passwordError) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(null);
		// This call replaces the null title set on the line before, so the resource title is the
		// one shown.
		builder.setTitle(R.string.connect_dialog_password_error_title);

		// The message is the generic error text, a blank line, then passwordError. String.format
		// prints a null passwordError as the text "null".
		String messageValue = String.format("%s\n\n%s",
				activity.getString(R.string.connect_dialog_password_error_message),
				passwordError);

		builder.setMessage(messageValue);

		DialogInterface.OnClickListener onPositive = null;
		builder.setPositiveButton(android.R.string.ok, onPositive);

		return builder.create();
	}

	/**
	 * Single button that opens the welcome screen through OnGoConnectClick. Back dismisses without
	 * starting anything.
	 */
	public Dialog getGoConnectJump(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.go_connect_logo);
		builder.setTitle(R.string.connect_dialog_go_connect_jump_title);
		builder.setMessage(R.string.connect_dialog_go_connect_jump_message);

		DialogInterface.OnClickListener onPositive =
                        new OnGoConnectClick(activity);

		builder.setPositiveButton(R.string.connect_dialog_go_connect_get_started, onPositive);

		return builder.create();
	}

	/**
	 * Shows the RSS item's title and description, a do-not-show checkbox, and a Read more button
	 * that opens the item's link. A null item throws when the title is set.
	 */
	public Dialog getRssPreview(final Activity activity, final RssItem item) {

		final View textEntryView = layoutInflater.inflate(R.layout.dialog_rss_preview, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(textEntryView);

		builder.setIcon(R.drawable.conspire);

		builder.setTitle(R.string.connect_rss_blog_title);

		TextView title = (TextView) textEntryView.findViewById(R.id.dialog_rss_title);
		TextView description = (TextView) textEntryView.findViewById(R.id.dialog_rss_description);

		CheckBox doNotShow = (CheckBox) textEntryView.findViewById(R.id.dialog_rss_show_checkbox);

		doNotShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			    // Checking the box disables the RSS preview and fires OnRssCurrentItem(null).
			    // Unchecking re-enables it and fires the event again with this item, so listeners
			    // always learn the current choice.
			    rssManager.setEnabled(!isChecked, activity);

				if (isChecked) {
					eventManager.fire(new OnRssCurrentItem(null));
				} else {
					eventManager.fire(new OnRssCurrentItem(item));
				}

			}
		});

		title.setText(item.getTitle());
		description.setText(item.getDescription());

		// Read more uses an AlertDialog button, so the dialog closes after the browser intent is
		// started.
		DialogInterface.OnClickListener onPositive = new OnRssReadmoreClick(activity, item);
		builder.setPositiveButton(R.string.connect_rss_readmore, onPositive);

		return builder.create();
	}

	/**
	 * Non-cancelable. OK finishes the activity, so the user cannot carry on in that screen.
	 */
	public Dialog getNoExternalStorageDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(R.string.title_dialog_no_external_storage_title);
		builder.setMessage(R.string.title_dialog_no_external_storage_message);

		DialogInterface.OnClickListener onPositive =
                                        new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		};
		builder.setPositiveButton(android.R.string.ok, onPositive);

		return builder.create();
	}

	public Dialog getInsuffcientStorageDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setCancelable(false);
		builder.setTitle(null);

		// FREE_SPACE_REQUIRED_MB is boxed to a Long and used as the format argument of the message
		// resource.
		String message = String.format(activity
				.getString(R.string.connect_insufficient_space),
				Long.valueOf(App.FREE_SPACE_REQUIRED_MB));

		builder.setMessage(message);

		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// As with the missing-storage dialog, OK finishes the activity and back cannot
				// dismiss the dialog.
				activity.finish();
			}
		};
		builder.setPositiveButton(android.R.string.ok, onPositive);

		return builder.create();
	}

	/**
	 * OK calls callback.onPositive(). Cancel and back only dismiss, so the callback hears nothing
	 * about them.
	 */
	public Dialog getPrilenexTasksMissingDialog(final Activity activity,
			final DialogCallback callback) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setCancelable(true);
		builder.setTitle(null);

		String message = activity
				.getString(R.string.connect_dialog_prilenex_tasks_missing);

		builder.setMessage(message);

		DialogInterface.OnClickListener onPositive =
                                        new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.onPositive();
			}
		};

		builder.setPositiveButton(android.R.string.ok, onPositive);

		DialogInterface.OnClickListener onNegative = null;
		builder.setNegativeButton(android.R.string.cancel, onNegative);

		return builder.create();
	}

	/**
	 * Reports through OnMapNameCallback instead of an event, and keeps itself open until the name
	 * entered is usable.
	 */
	public Dialog getMapNameDialog(final Activity activity,
			final OnMapNameCallback callback) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// Inflate the textView for the users input.
		View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_title_new_map, null);

		builder.setView(view);

		builder.setIcon(R.drawable.icon);
		builder.setTitle(R.string.title_menu_new);

		// Get the userInput
		final EditText userInput = (EditText) view.findViewWithTag("UserInput");

		// The OK button is registered with a null listener only so that it exists. Its real
		// handler is installed in onShow below.
		builder.setPositiveButton(android.R.string.ok, null);

		DialogInterface.OnClickListener onNegative =
                                        new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.onMapNameCancelled();
			}
		};
		builder.setNegativeButton(android.R.string.cancel, onNegative);

		// Non-cancelable, so back cannot close it. It ends only through Cancel, which calls
		// onMapNameCancelled, or through a valid OK.
		builder.setCancelable(false);

		// Show the soft input to the world.
		final AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// We need to hack the button in order to prevent dismissal when the
		// name is invalid.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialogInterface) {
				// The AlertDialog's buttons are available only once the dialog is shown, which is
				// why this runs in onShow. Replacing the button's View listener also skips
				// AlertDialog's automatic dismissal.
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						String newName = App
								.fat32SafeFilename(userInput.getText()
										.toString());
						// A null or blank result keeps the dialog open with no callback; for
						// example, input of only spaces fails the trim test. Otherwise the name
						// goes to the callback first and then the dialog is dismissed.
						if (newName != null && newName.trim().length() > 0) {
							callback.onMapNamed(newName);
							dialog.dismiss();
						}
					}
				});
			}
		});

		return dialog;
	}

	/**
	 * onMapNamed receives only names that are non-null and not blank. onMapNameCancelled is called
	 * from the Cancel button only.
	 */
	public static interface OnMapNameCallback {
		public void onMapNamed(String name);

		public void onMapNameCancelled();
	}

	/**
	 * This callback is used by getPrilenexTasksMissingDialog and is invoked only on OK.
	 */
	public static interface DialogCallback {
		public void onPositive();
	}

	/**
	 * Called when the user presses the Get Started button; opens the welcome
	 * screen.
	 * 
	 */
	private class OnGoConnectClick implements DialogInterface.OnClickListener {

		private final Activity activity;

		public OnGoConnectClick(final Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// A new IntroManagerImpl is created on every click. The intent it returns is started
			// from the activity passed to getGoConnectJump.
			IntroManager introManager = new IntroManagerImpl();

			Intent intent = introManager.getWelcomeIntent(activity, false);

			this.activity.startActivity(intent);

		}

	}

	/**
	 * Called when the user presses the tip button, and should go to our help
	 * site.
	 * 
	 */
	private class OnVersionCheckTipButtonClick implements View.OnClickListener {

		/**
		 * Resolved when the version-check dialog is built, not when the button is pressed.
		 */
		private final String url;
		private final Activity activity;

		public OnVersionCheckTipButtonClick(final String url, final Activity activity) {
			this.url = url;
			this.activity = activity;
		}

		@Override
		public void onClick(final View v) {

			// Uri.parse does not check the string. If no installed app handles the view intent,
			// startActivity throws ActivityNotFoundException.
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
			activity.startActivity(browse);

		}

	}

	/**
	 * Called when the user presses the read more button on the RSS preview
	 * dialog.
	 * 
	 */
	private class OnRssReadmoreClick implements DialogInterface.OnClickListener {

		private final RssItem item;
		private final Activity activity;

		public OnRssReadmoreClick(final Activity activity, final RssItem item) {
			this.item = item;
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The link is read from the item at click time, not when the dialog is built. The same
			// rule about no handling app applies to this browser intent.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(item.getLink()));

			this.activity.startActivity(browserIntent);
		}

	}

}
