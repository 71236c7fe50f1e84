/*
 * Builds the tray view: a strip of provider icon buttons above a horizontally scrolling row of
 * item buttons, progress spinners and drop hints. refresh rebuilds both rows from the
 * TrayManager's providers, and acquire callbacks first add a spinner for an item's URL and later
 * replace it with the item's button. Touching an item arms a 400 ms Timer; if the finger is still
 * down when it fires, the row collapses and the drag is handed to TrayDraggable. Drag results and
 * map drops go back to the provider that matches the item's scheme, or to the "topic" provider.
 * longpressTimer, stillDown and longpressActive are written both from the Timer thread and from
 * the UI thread.
 */
package com.prilenex.android.mapping.tray.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.tray.MentalUi;
import com.prilenex.android.mapping.tray.TopicTrayProvider;
import com.prilenex.android.mapping.tray.TrayActivityBridge;
import com.prilenex.android.mapping.tray.TrayManager;
import com.prilenex.android.mapping.tray.TrayProvider;
import com.prilenex.android.mapping.tray.TrayThing;
import com.prilenex.android.mapping.tray.impl.TrayHelper;
import com.prilenex.android.mapping.tray.impl.TrayThingImpl;
import com.prilenex.android.ui.DropDownAnim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.evvonor.R;

public class MentalUiImpl implements MentalUi {

	private final LinearLayout container;
	private final LinearLayout providerContainer;
	private final ViewGroup trayContainer;
	private HorizontalScrollView horizontalScroll;
	private final TrayDraggable trayDraggable;

	private final Context context;
	private final TrayManager trayManager;
	/**
	 * Spinner views keyed by item URL; addProcessing checks the key first, so each URL has at most
	 * one spinner.
	 */
	private final Map<Uri, View> processingViews;
	/**
	 * Drop-hint views keyed by provider scheme, so each scheme shows at most one hint.
	 */
	private final Map<String, View> drophintViews;

	private boolean isDragHinting;
	/**
	 * Set by the long-press timer once a drag starts, and cleared on ACTION_UP, ACTION_CANCEL and
	 * either drag result.
	 */
	private boolean longpressActive = false;

	/**
	 * Size in dp, scaled with App.dpiScale; it sets the item buttons' minimum size, the row's
	 * minimum height and the spinner's centring box.
	 */
	public static final int TRAY_ITEM_BUTTON_SIZE = 64;

	public MentalUiImpl(final Context context, final TrayManager trayManager,
			final TrayDraggable trayDraggable) {
		this.container = new LinearLayout(context);
		this.processingViews = new HashMap<Uri, View>();
		this.drophintViews = new HashMap<String, View>();
		this.container.setOrientation(LinearLayout.VERTICAL);

		this.context = context;

		this.isDragHinting = false;

		this.providerContainer = new LinearLayout(context);
		this.trayContainer = new LinearLayout(context);

		this.providerContainer.setBackgroundDrawable(context.getResources()
				.getDrawable(R.drawable.tray_provider_background));

		final int margin = App.dpiScale(6);
		this.providerContainer.setPadding(margin, margin, margin, margin);

		this.trayContainer.setPadding(margin, margin, margin, margin);
		// Keeps the row one button high even when it holds no items.
		this.trayContainer
				.setMinimumHeight(App.dpiScale(TRAY_ITEM_BUTTON_SIZE));

		final LinearLayout.LayoutParams pParams = getProviderParams();
		this.container.addView(this.providerContainer, pParams);
		this.horizontalScroll = new HorizontalScrollView(context);
		this.horizontalScroll.setBackgroundDrawable(context.getResources()
				.getDrawable(R.drawable.tray_content_background));
		this.horizontalScroll.addView(this.trayContainer,
				getHorizontalScrollParams());
		final LinearLayout.LayoutParams trayParams = getTrayParams();
		// Weight 1 lets the scrolling row take the height that remains below the provider strip.
		trayParams.weight = 1.0f;
		this.container.addView(this.horizontalScroll, trayParams);

		this.trayManager = trayManager;
		this.trayDraggable = trayDraggable;
	}

	@Override
	public void refresh() {
		// Both rows are rebuilt from the same trayManager.getProviders() collection.
		buildUi(this.trayManager, this.context);
		refreshTray(this.context);
	}

	public void show() {
		this.container.setVisibility(View.VISIBLE);
	}

	public void hide() {
		this.container.setVisibility(View.GONE);
	}

	@Override
	public void showProviders() {
		this.providerContainer.clearAnimation();

		// measure(0, 0) uses UNSPECIFIED specs, so the measured height is the strip's natural
		// height; writing it into the layout params restores the strip after hideProviders'
		// animation has changed its height.
		this.providerContainer.measure(0, 0);
		this.providerContainer.getLayoutParams().height = this.providerContainer
				.getMeasuredHeight();
		this.providerContainer.requestLayout();
	}

	@Override
	public void hideProviders() {
		this.providerContainer.measure(0, 0);
		// The 600 ms DropDownAnim starts from the strip's natural height, taken from the same
		// unconstrained measure.
		final DropDownAnim anim = new DropDownAnim(this.providerContainer,
				this.providerContainer.getMeasuredHeight(), false);
		anim.setDuration(600);
		this.providerContainer.startAnimation(anim);
	}

	@Override
	public boolean isProviderTrayShowing() {
		this.providerContainer.measure(0, 0);

		// A strip that is visible but has a layout height of 0 counts as hidden.
		return this.providerContainer.getVisibility() == View.VISIBLE
				&& this.providerContainer.getLayoutParams().height != 0;
	}

	@Override
	public View getView() {
		return this.container;
	}

	public void refreshTray(final Context context) {
		this.trayContainer.removeAllViews();

		for (final TrayProvider provider : this.trayManager.getProviders()) {
			for (final TrayThing item : provider.getAllTheThings()) {
				// Passing false skips the implode animation during a rebuild; each call also runs
				// removeProcessing and showProviders for that item.
				addTrayThing(item, false);
			}
		}
	}

	public Context getContext() {
		return this.context;
	}

	@Override
	public boolean shouldInterceptTouch() {
		return this.longpressActive;
	}

	@Override
	public void onBeginDrag(final TrayThing item) {
		final View view = this.trayContainer;
		// The height before collapsing goes into the shared field, so that onAnimationEnd can put
		// it back once the row is hidden.
		this.targetHeight = view.getMeasuredHeight();

		final Animation collapse = new DropDownAnim(view, this.targetHeight,
				false);
		collapse.setDuration(300);
		collapse.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The row is hidden and its height restored; if the long press has already ended
				// before the animation finishes, the tray is shown again straight away.
				view.setVisibility(View.GONE);
				view.getLayoutParams().height = MentalUiImpl.this.targetHeight;
				view.requestLayout();

				if (longpressActive == false)
					showTray();
			}
		});

		view.startAnimation(collapse);
	}

	@Override
	public void onTrayDragFailed(TrayThing item) {
		showTray();
		this.longpressActive = false;
	}

	@Override
	public void onTrayDragSuccess(TrayThing item) {
		showTray();
		this.longpressActive = false;

		// The provider is found by the item's scheme, and refreshTray then rebuilds the row from
		// that provider's current items.
		final TrayProvider provider = this.trayManager.getProvider(item
				.getScheme());
		provider.onDragSuccess(item);
		refreshTray(this.context);
	}

	@Override
	public void onMapDragHintStart(NodeModel node) {
		// The provider registered as "topic" must be a TopicTrayProvider, or this cast throws
		// ClassCastException.
		final TopicTrayProvider provider = (TopicTrayProvider) this.trayManager
				.getProvider("topic");

		addDrophint(provider);

		this.isDragHinting = true;
	}

	private void addDrophint(TopicTrayProvider provider) {
		// Repeated hint-start calls do not stack hints, because only an absent scheme adds a view.
		if (!this.drophintViews.containsKey(provider.getScheme())) {
			final ImageView v = new ImageView(this.context);
			// The view shows a copy of the provider's bitmap, not the bitmap itself.
			v.setImageBitmap(provider.getDrophint().copy(Bitmap.Config.ARGB_8888,
					false));

			this.trayContainer.addView(v);
			final Animation a = AnimationUtils.loadAnimation(this.context,
					R.anim.implode_backward_repeat);
			a.setDuration(600);
			v.startAnimation(a);

			this.drophintViews.put(provider.getScheme(), v);

			this.trayContainer.requestLayout();

			// The scroll is posted so that it runs after the layout that places the new hint at
			// the end of the row, and then shows that right-hand end.
			this.horizontalScroll.post(new Runnable() {
				@Override
				public void run() {
					MentalUiImpl.this.horizontalScroll
							.fullScroll(View.FOCUS_RIGHT);
				}
			});
		}
	}

	@Override
	public void onMapDragHintEnd(NodeModel node) {
		final TopicTrayProvider provider = (TopicTrayProvider) this.trayManager
				.getProvider("topic");
		removeDrophint(provider);
		this.isDragHinting = false;
	}

	private void removeDrophint(TopicTrayProvider provider) {
		// Does nothing when no hint exists for the scheme.
		if (this.drophintViews.containsKey(provider.getScheme())) {
			final ImageView v = (ImageView) this.drophintViews.get(provider
					.getScheme());
			v.clearAnimation();
			this.trayContainer.removeView(v);
			this.drophintViews.remove(provider.getScheme());
		}
	}

	@Override
	public void onNodeDropped(NodeModel dragNode, NodeModel highlightedNode) {
		// The drop hint is removed before the node is persisted.
		onMapDragHintEnd(dragNode);
		final TopicTrayProvider provider = (TopicTrayProvider) this.trayManager
				.getProvider("topic");

		// The new item's id has the form <scheme>://<random UUID>, so each drop gets a distinct
		// URL.
		final Uri id = Uri.parse(String.format("%s://%s", provider.getScheme(),
				UUID.randomUUID().toString()));
		final TrayThingImpl item = new TrayThingImpl(id, null, null,
				provider.getScheme());

		provider.persist(item, dragNode);
	}

	@Override
	public boolean isDragHinting() {
		return this.isDragHinting;
	}

	private void showTray() {
		// Any running collapse is cancelled before the row is made visible and given its natural
		// measured height.
		if (this.trayContainer.getAnimation() != null) {
			this.trayContainer.getAnimation().cancel();
		}
		this.trayContainer.setVisibility(View.VISIBLE);
		this.trayContainer.measure(0, 0);
		this.targetHeight = this.trayContainer.getMeasuredHeight();
		this.trayContainer.getLayoutParams().height = this.targetHeight;
		this.trayContainer.requestLayout();
	}

	private ImageButton getTrayThingButton(final TrayThing item,
			final TrayProvider provider) {

		final ImageButton button = new ImageButton(this.context);
		// No button is returned when the preview drawable is null, so addTrayThing shows nothing
		// for that item.
		final BitmapDrawable drawable = (BitmapDrawable) TrayHelper
				.getDrawable(provider.getPreview(item), this.context);

		if (drawable != null) {

			button.setBackgroundDrawable(drawable);
			button.setMinimumWidth(App.dpiScale(TRAY_ITEM_BUTTON_SIZE));
			button.setMinimumHeight(App.dpiScale(TRAY_ITEM_BUTTON_SIZE));
			// The touch listener handles long-press dragging and the short-tap preview; the click
			// listener also opens the preview.
			button.setOnTouchListener(getTrayThingTouchListener(provider, item,
					this.context, button));
			button.setOnClickListener(getTrayThingOnClickListener(item,
					provider));

			return button;

		}

		return null;
	}

	private View.OnClickListener getTrayThingOnClickListener(
			final TrayThing item, final TrayProvider provider) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previewTrayThing(provider, item);
			}
		};
	}

	private void previewTrayThing(final TrayProvider provider,
			final TrayThing item) {
		// The view intent is started only if at least one activity resolves it, so a missing
		// handler does nothing; the context must be an Activity for the cast below.
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(item.getPreview(),
				provider.getPreviewMimeType(item));

		final List<ResolveInfo> list = this.context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() > 0) {
			((Activity) this.context).startActivity(intent);
		}
	}

	private LinearLayout.LayoutParams getTrayThingButtonParams() {

		final int padding = App.dpiScale(5);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A right margin only, which spaces buttons apart in the horizontal row.
		params.setMargins(0, 0, padding, 0);

		return params;
	}

	@Override
	public void updateCallback(final TrayActivityBridge.ResultCallback callback) {
		final TrayProvider provider = this.trayManager.getProvider(callback
				.getScheme());
		
		// The callback is wired to the provider for its scheme and to this UI.
		callback.setDependencies(provider, this);
	}

	@Override
	public void addTrayThing(final TrayThing item, final boolean animate) {
		// Any spinner for the same URL is removed first, so the button takes the spinner's place;
		// an item the provider rejects is removed from the provider and never shown.
		removeProcessing(item);

		final TrayProvider provider = this.trayManager.getProvider(item
				.getScheme());
		if (!provider.isTrayThingValid(item)) {
			provider.remove(item);
		} else {
			// The drag callback is attached before the button and its touch listener are built.
			item.setOnDragResultCallback(provider.getDragCallback(item, this));
			final ImageButton button = getTrayThingButton(item, provider);

			if (button != null) {
				this.trayContainer.addView(button, getTrayThingButtonParams());

				if (animate) {
					final Animation anim = AnimationUtils.loadAnimation(
							getContext(), R.anim.implode_backward);
					button.startAnimation(anim);
				}
			}
		}
	}

	@Override
	public void removeProcessing(final TrayThing item) {
		if (this.processingViews.containsKey(item.getUrl())) {
			this.trayContainer.removeView(this.processingViews.get(item
					.getUrl()));
			this.processingViews.remove(item.getUrl());
		}
		showProviders();
	}

	@Override
	public void addProcessing(final TrayThing thing) {
		if (!this.processingViews.containsKey(thing.getUrl())) {
			this.trayContainer.requestLayout();
			final ProgressBar bar = new ProgressBar(this.context);

			// The spinner is padded to sit in the middle of a button-sized box: with max 64 and a
			// natural 48x48 spinner, padw = padh = 8, giving 48 + 8 + 8 = 64; a spinner larger
			// than max gets zero padding.
			bar.measure(0, 0);
			final int w = bar.getMeasuredWidth();
			final int h = bar.getMeasuredHeight();
			final int max = App.dpiScale(TRAY_ITEM_BUTTON_SIZE);
			final int padw = Math.max((max - w) / 2, 0);
			final int padh = Math.max((max - h) / 2, 0);
			bar.setPadding(padw, padh, padw, padh);

			this.trayContainer.addView(bar, getTrayThingButtonParams());

			this.processingViews.put(thing.getUrl(), bar);
		}

	}

	private LinearLayout.LayoutParams getHorizontalScrollParams() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	private LinearLayout.LayoutParams getProviderParams() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	private LinearLayout.LayoutParams getTrayParams() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
	}

	private void buildUi(final TrayManager trayManager, final Context context) {
		// The new buttons are built before the strip is cleared.
		final List<View> views = getProviderViews(trayManager, context);
		this.providerContainer.removeAllViews();

		for (final View view : views) {
			view.measure(0, 0);

			final int measuredWidth = view.getMeasuredWidth();
			final int fillSize = App.dpiScale(64);
			// Each icon gets half of (64dp − width + 3dp) on each side; at scale 1, a 48 px icon
			// gives 19, halved to 9, for a slot of 66 px; an icon wider than 67 px gives negative
			// margins.
			final int padding = fillSize - measuredWidth + App.dpiScale(3);
			final int hPadding = padding / 2;
			final int vPadding = App.dpiScale(5);

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(hPadding, vPadding, hPadding, vPadding);
			this.providerContainer.addView(view, params);
		}
	}

	private List<View> getProviderViews(final TrayManager manager,
			final Context context) {
		final Collection<TrayProvider> providers = manager.getProviders();
		final List<View> views = new ArrayList<View>();

		for (final TrayProvider provider : providers) {
			final ImageButton button = new ImageButton(context);
			button.setBackgroundDrawable(provider.getIcon(context));
			button.setOnClickListener(getOnClickListener(provider));

			views.add(button);
		}

		return views;
	}

	private View.OnClickListener getOnClickListener(
			final TrayProvider provider) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.quickVibrate(MentalUiImpl.this.context);
				// Each click starts a new acquisition with its own BasicAcquireCallback, which
				// forwards processing, success and failure to addProcessing, addTrayThing and
				// removeProcessing.
				provider.acquire(null, new BasicAcquireCallback());
			}
		};
	}

	private View.OnTouchListener getTrayThingTouchListener(
			final TrayProvider provider, final TrayThing item,
			final Context context, final View view) {

		View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Returning false on DOWN leaves the event to the button's own handling, while
					// the timer waits for the long press.
					stillDown = true;

					doLongPressTimer(view, event, item);
					return false;

				case MotionEvent.ACTION_MOVE:
					break;

				case MotionEvent.ACTION_UP:
					longpressActive = false;
					stillDown = false;

					// The field is copied because the timer thread nulls it; a non-null timer on
					// UP means the press was shorter than 400 ms, so it is cancelled and counts as
					// a tap that opens the preview.
					final Timer upTimer = longpressTimer;
					if (upTimer != null) {
						upTimer.cancel();
						longpressTimer = null;
						previewTrayThing(provider, item);
					}

					break;

				case MotionEvent.ACTION_CANCEL:
					longpressActive = false;
					stillDown = false;
					final Timer cancelTimer = longpressTimer;
					if (cancelTimer != null) {
						cancelTimer.cancel();
						longpressTimer = null;
					}
					break;

				default:
					break;
				}
				// Once a long press has started dragging, let the event through
				return !longpressActive;
			}
		};

		return listener;
	}

	/**
	 * Non-null only from ACTION_DOWN until the task fires or the press is cancelled.
	 */
	private Timer longpressTimer;
	private boolean stillDown = false;
	/**
	 * Natural height of the item row, shared by onBeginDrag, its animation listener and showTray.
	 */
	private int targetHeight = 0;

	private void doLongPressTimer(final View view, final MotionEvent e,
			final TrayThing item) {
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Cleared first, so an ACTION_UP after the timer fires does not also open a
				// preview.
				longpressTimer = null;

				if (stillDown) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							// The captured DOWN event is rewritten as a MOVE and replayed to the
							// draggable, so the drag begins at the point where the finger pressed.
							e.setAction(MotionEvent.ACTION_MOVE);
							onBeginDrag(item);
							trayDraggable.onStartDragging(item, e,
									item.getDraggableCallback());
							trayDraggable.kickTouchEvent(e);
						}
					};

					((Activity) context).runOnUiThread(r);

					// This is set on the Timer thread just after the UI work is posted, so it can
					// become true before onBeginDrag runs.
					longpressActive = true;
				}
			}
		};

		longpressTimer = new Timer();
		// Each press creates a new Timer and arms it with a 400 ms long-press threshold.
		longpressTimer.schedule(task, 400);
	}

	private static class BasicAcquireCallback implements Serializable,
			TrayProvider.AcquireCallback {
		private static final long serialVersionUID = 8108403311813265597L;
		/**
		 * Transient, so it is null after deserialization until setDependencies runs; any callback
		 * before that throws NullPointerException.
		 */
		private transient MentalUi mentalUi;

		@Override
		public void setDependencies(final MentalUi mentalUi) {
			this.mentalUi = mentalUi;
		}

		@Override
		public void onProcessing(final TrayThing thing) {
			mentalUi.addProcessing(thing);
		}

		@Override
		public void onSuccess(final TrayThing thing) {
			mentalUi.addTrayThing(thing, true);
		}

		@Override
		public void onFailure(final TrayThing thing) {
			mentalUi.removeProcessing(thing);
		}
	}

}
