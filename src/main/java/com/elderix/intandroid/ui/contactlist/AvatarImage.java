/*
 * Shows a contact's avatar, draws a coloured presence square in its bottom-right corner, and
 * reloads or redraws itself when the contact reports changes. setContact shows the size's
 * placeholder, asks AvatarLoader3 for the bitmap and listens for status and avatar-hash events on
 * the contact. Bitmaps arrive through applyBitmap, which runs on the UI thread and keeps one only
 * while its token matches updateToken. loadAvatar builds a detached instance to fetch one bitmap,
 * scale it and hand it to a callback.
 */
package com.elderix.intandroid.ui.contactlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elderix.intandroid.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppSettings;
import unnamed.AvatarLoader3;
import unnamed.AvatarSize;
import unnamed.ConnectionEvent;
import unnamed.ResultHandler;
import unnamed.UiThreads;
import unnamed.ContactBunch;
import unnamed.BunchListener;
import unnamed.PresenceMode;
import unnamed.Tab;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvatarImage extends ImageView {
	public final Context context;
	public ContactBunch contact;
	public AvatarSize size;
	/**
	 * Compared by identity in applyBitmap and replaced with a fresh object after each accepted
	 * bitmap, so a later delivery carrying the old token is ignored.
	 */
	public Object updateToken;
	/**
	 * Set here only by loadAvatar; it runs after each accepted bitmap.
	 */
	ResultHandler<Bitmap> bitmapCallback;
	private static Map<AvatarImage, Object> allImages = Collections.synchronizedMap(new HashMap<AvatarImage, Object>());
	/**
	 * All presence colours use alpha 235 of 255, so they are slightly see-through.
	 */
	private static int offlineColor = Color.argb(235, 180, 180, 180);
	private static int dndColor = Color.argb(235, 242, 17, 33);
	private static int extendedAwayColor = Color.argb(235, 236, 220, 81);
	private static int awayColor = Color.argb(235, 189, 205, 14);
	private static int availableColor = Color.argb(235, 94, 219, 58);

	private Paint fillPaint, strokePaint;
	/**
	 * Upper bound in pixels on the side of the presence square.
	 */
	private int maxStatusSize;
	private Tab displayMode = Tab.Contacts;
	private BunchListener<ContactBunch> contactListener;
	static final Logger log = LoggerFactory.getLogger(AvatarImage.class);

	/**
	 * The Void parameter only sets this constructor apart from the public two-argument one;
	 * because isInEditMode always returns false, the attribute block always runs.
	 */
	private AvatarImage(Context context, AttributeSet attrs, Void v) {
		super(context, attrs);

		if (!isInEditMode()) {
			size = AvatarSize.NORMAL;
			// size.bitmap is the placeholder, which setImageBitmap swaps for getBitmap2.
			setImageBitmap(size.bitmap);

			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.avatarImage);
			// Styleable index 0 holds the display mode string: chat, details or contacts.
			if (ta.hasValue(0)) {
				String mode = ta.getString(0);
				setDisplayMode(mode);
			}
			ta.recycle();
		}

		updateToken = null;
		this.context = context;

		Resources resources = context.getResources();
		maxStatusSize = resources.getDimensionPixelSize(R.dimen.avatar_max_status_size);

		fillPaint = new Paint();
		strokePaint = new Paint();

		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		// Stroke width 0 draws a one-pixel hairline border.
		strokePaint.setStrokeWidth(0f);
	}

	public AvatarImage(Context context) {
		this(context, null, null);
	}

	public AvatarImage(Context context, AttributeSet attrs) {
		this(context, attrs, null);
	}

	public final void setSize(AvatarSize size) {
		// Null falls back to NORMAL.
		this.size = size == null ? AvatarSize.NORMAL : size;
	}

	public final void clearBitmapCallback() {
		this.bitmapCallback = null;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Only the exact placeholder object, checked by identity, is swapped; any other bitmap is
		// shown as given.
		if (bitmap == size.bitmap) {
			bitmap = size.getBitmap2();
		}

		super.setImageBitmap(bitmap);
	}

	public final void applyBitmap(final Bitmap bitmap, final Object updateToken) {
		UiThreads.instance.runOnUi(new Runnable() {
			@Override
			public void run() {
				// Skip the image when a newer request has replaced this one
				if (AvatarImage.this.updateToken != updateToken) {
					return;
				}

				AvatarImage.this.updateToken = new Object();
				setImageBitmap(bitmap);

				ResultHandler<Bitmap> callback = bitmapCallback;
				if (callback != null) {
					callback.accept(bitmap);
				}
			}
		}, true);
	}

	/**
	 * details also forces LARGE, chat keeps the current size, contacts sets only the size, and
	 * unknown strings and null change nothing.
	 */
	public final void setDisplayMode(String mode) {
		if (mode != null) {
			if (mode.equalsIgnoreCase("chat")) {
				displayMode = Tab.Chat;
			} else if (mode.equalsIgnoreCase("details")) {
				displayMode = Tab.Details;
				setSize(AvatarSize.LARGE);
			} else if (mode.equalsIgnoreCase("contacts")) {
				setSize(AppSettings.isLargeLayout() ? AvatarSize.LARGE : AvatarSize.NORMAL);
			}
		}
	}

	public final void setContact(ContactBunch contact) {
		// Setting the same contact again is a no-op, so no new load is requested.
		if (this.contact == contact) {
			return;
		}

		unregisterContactListener();
		this.contact = contact;

		if (this.contact != null && !isInEditMode()) {
			// One listener object is made once and reused for every later contact, after being
			// removed from the previous one.
			if (contactListener == null) {
				contactListener = new BunchListener<ContactBunch>() {
					@Override
					public final void onEvent(String eventType, ConnectionEvent eventData) {
						if (eventType.equals("status-changed")) {
							UiThreads.instance.runOnUi(new Runnable() {
								@Override
								public void run() {
									AvatarImage.this.invalidate();
								}
							}, true);

						} else if (eventType.equals("avatar-hash-change")) {
							AvatarLoader3.INSTANCE.request(AvatarImage.this);
						}
					}
				};
			}

			this.contact.addListener("avatar-hash-change", contactListener);
			this.contact.addListener("status-changed", contactListener);
		}

		// The placeholder appears at once, so the previous contact's avatar never stays visible; a
		// null contact leaves only the placeholder.
		setImageBitmap(size.bitmap);
		if (contact != null) {
			AvatarLoader3.INSTANCE.request(AvatarImage.this);
		}
	}

	private void unregisterContactListener() {
		// Removes the listener only from the current contact; the listener object is kept for
		// reuse.
		if (contact != null && contactListener != null) {
			this.contact.removeListener(contactListener);
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// No indicator is drawn for these cases.
		if (AppSettings.instance.isNewTktnAccount() || displayMode == Tab.Chat || contact == null) {
			return;
		}

		int color = 0;
		PresenceMode status = contact.getStatus();

		if (status != null) {
			switch (status) {
				case Available:
				case Chat:
					color = availableColor;
					break;
				case Away:
					color = awayColor;
					break;
				case ExtendedAway:
					color = extendedAwayColor;
					break;
				case DnD:
					color = dndColor;
					break;
				case Offline:
					color = offlineColor;
					break;
			}
		}

		// Colour 0 means a null status or a mode not listed above, so nothing is drawn.
		if (color == 0) {
			return;
		}

		int imageHeight = getMeasuredHeight();
		int imageWidth = getMeasuredWidth();
		// Example: a 74 by 74 view gives 74 / 3.7 = 20; with maxStatusSize 24 that draws a
		// 20-pixel square from (54,54) to (74,74).
		int size = (int) Math.min(maxStatusSize, Math.min(imageHeight, imageWidth) / 3.7);
		Rect rect = new Rect(imageWidth - size, imageHeight - size, imageWidth, imageHeight);

		fillPaint.setColor(color);
		canvas.drawRect(rect, fillPaint);
		canvas.drawRect(rect, strokePaint);
	}

	@Override
	public final boolean isInEditMode() {
		return false;
	}

	/**
	 * setContact registers listeners and requests the bitmap, then unregisterContactListener
	 * removes the listeners at once, so only that one load is left; the callback then clears
	 * itself and the contact.
	 */
	public static void loadAvatar(final Context context, ContactBunch contact, final AvatarSize size, final ResultHandler<Bitmap> callback) {
		final AvatarImage image = new AvatarImage(context);
		image.setSize(size);
		image.bitmapCallback = new ResultHandler<Bitmap>() {
			@Override
			public void accept(Bitmap bitmap) {
				image.clearBitmapCallback();
				image.setContact(null);

				int sizeInPixels = 0;
				// NORMAL and LARGE map to their dimension resources as the target side length.
				switch (size) {
					case NORMAL:
						sizeInPixels = (int) context.getResources().getDimension(R.dimen.avatar_size_normal);
						break;
					case LARGE:
						sizeInPixels = (int) context.getResources().getDimension(R.dimen.avatar_size_large);
						break;
				}

				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				// Scaling is skipped when either side already equals the target; for a target of
				// 96, a 200 by 100 bitmap becomes 96 by 48 and a 100 by 200 one becomes 48 by 96.
				if (bw != sizeInPixels && bh != sizeInPixels) {
					// Scale so the longer side matches the target size, keeping the aspect ratio
					if (bw >= bh) {
						int nw = sizeInPixels;
						int nh = bh * sizeInPixels / bw;
						bitmap = Bitmap.createScaledBitmap(bitmap, nw, nh, false);
					} else {
						int nw = bw * sizeInPixels / bh;
						int nh = sizeInPixels;
						bitmap = Bitmap.createScaledBitmap(bitmap, nw, nh, false);
					}
				}

				callback.accept(bitmap);
			}
		};

		image.setContact(contact);
		image.unregisterContactListener();
	}
}
