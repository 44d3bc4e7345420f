/*
 * Lets the user pick a photo from the media store, lay movable overlay images on top of it,
 * rotate, scale, delete or blend those overlays, and save or share the composed picture. The
 * overlays come in categories chosen from a navigation drawer. onCreate wires every button and
 * ends with selectItem(0), which fills the icon strip through reloadIcons. Tapping an icon calls
 * activateFire, which reuses or creates a FireImageView through addFire and keeps it in mFires
 * keyed by its drawable id, while CustomOnTouchListener drags it by shifting its FrameLayout
 * margins through the shared prevX/prevY fields. Saving and blending both snapshot mRootView's
 * drawing cache and crop it to mCurrentPicture's bounds, hiding the controls first so they stay
 * out of the snapshot.
 */
package com.ellatra.free.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.ellatra.free.ads.AdMobAdProvider;
import com.ellatra.free.ads.AdsHelper;
import com.ellatra.free.dialog.HowToDialogsHelper;
import com.ellatra.free.helpers.AppRater;
import com.ellatra.free.helpers.SharedPrefHelper;
import com.ellatra.free.ui.FireImageView;
import com.ellatra.free.ui.TouchImageView;
import com.carprank.free.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Single activity holding all editor state. mActiveFire and mActiveButton name the overlay and
 * strip icon currently selected, and the rotate, scale, delete and blend buttons act only on
 * mActiveFire.
 */
public class EditorActivity extends AbstractActivity {
	private static final String TAG = EditorActivity.class.getSimpleName();
	/**
	 * Used as both the title and the description when the result is inserted into the media store.
	 */
	private static final String FILE_TITLE = "Car on fire";
	private static final String FILE_DESCRIPTION = FILE_TITLE;
	protected Uri mImageUri;
	private RelativeLayout mRootView;
	private TouchImageView mCurrentPicture;
	private FireImageView mActiveFire;
	private ImageView mActiveButton;
	private HorizontalScrollView mFireIconsList;
	private LinearLayout mControls;
	private LinearLayout mFireIconsListWrapper;
	private ImageView mRotateLeft;
	private ImageView mRotateRight;
	private ImageLoader mImageLoader;
	private ImageView mScaleDown;
	private ImageView mScaleUp;
	private ImageView mDelete;
	private Button mAddButton;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private String[] mNaviItems;
	private ImageView mMaskButton;
	private FrameLayout mFireWrapper;
	/**
	 * Overlays placed so far, keyed by the drawable resource id passed to activateFire. Tapping
	 * the same icon twice reselects the existing overlay instead of adding a second copy. Entries
	 * leave the map only through the delete button.
	 */
	private Map<Integer, FireImageView> mFires = new HashMap<Integer, FireImageView>();
	/**
	 * Last raw screen coordinates seen by CustomOnTouchListener. They are shared by all overlays,
	 * because only one is dragged at a time, and are reset on each down event.
	 */
	private int prevY = 0;
	private int prevX = 0;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AdMobAdProvider.getInstance().init(this);

		// ImageLoader is a process-wide singleton and must be initialised before addFire,
		// reloadIcons or addImage call displayImage. The selectItem(0) call at the end of onCreate
		// already reaches reloadIcons, so this init has to stay above it.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(config);

		setContentView(R.layout.activity_editor);

		// Five entries whose positions 0 to 4 are the cases selectItem switches on. An added entry
		// needs a matching case there, or it falls to the default branch and leaves the icon strip
		// empty.
		mNaviItems = new String[] { getString(R.string.navi1), getString(R.string.navi2),
				getString(R.string.navi4), getString(R.string.navi6), getString(R.string.navi7) }; 
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Change list adapter with string array
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mNaviItems));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// The toggle ties the action bar home button to the drawer. On API 11 and later, each open
		// or close rebuilds the options menu through invalidateOptionsMenu.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
				R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					invalidateOptionsMenu(); 
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					invalidateOptionsMenu(); 
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);


		// The drawer is opened on the first run so the categories are visible at once.
		if (SharedPrefHelper.isFirstRun(this, false)) {
			mDrawerLayout.openDrawer(mDrawerList);
		}

		displayAd();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
		}

		mAddButton = (Button) findViewById(R.id.add_button);
		mAddButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Choose image");

				// Request code 0 is also used by the change_image menu item, and onActivityResult
				// does not look at the code, so both pickers end up in the same handling.
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
			}
		});

		mCurrentPicture = (TouchImageView) findViewById(R.id.image);
		mCurrentPicture.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
			@Override
			public void onMove() {
				// The listener only logs the picture's scroll position and zoom. Overlay positions
				// are not adjusted when the photo is panned or zoomed.
				PointF point = mCurrentPicture.getScrollPosition();
				RectF rect = mCurrentPicture.getZoomedRect();
				float currentZoom = mCurrentPicture.getCurrentZoom();
				boolean isZoomed = mCurrentPicture.isZoomed();
				Log.v(TAG, "Point: " + point + " rect: " + rect + " zoom: " + currentZoom
						+ " iszoomed: " + isZoomed);
			}
		});
		mRootView = (RelativeLayout) findViewById(R.id.root);
		mFireIconsList = (HorizontalScrollView) findViewById(R.id.fire_list_wrapper);
		mFireIconsListWrapper = (LinearLayout) findViewById(R.id.fire_list);
		mControls = (LinearLayout) findViewById(R.id.controls);
		mFireWrapper = (FrameLayout) findViewById(R.id.fire_wrapper);

		if (mActiveFire != null) {
			mActiveFire.setSavedMatrix(mActiveFire.getImageMatrix());
		}

		mMaskButton = (ImageView) findViewById(R.id.create_mask);
		mMaskButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blending needs a loaded photo, so without mImageUri the tap ends after a toast.
				if (mImageUri == null) {
					Toast.makeText(EditorActivity.this, getString(R.string.choose_picture_first),
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (!createMaskedDamage() && mActiveFire != null) {
						// A refused blend leaves the overlay as it was, to be moved and blended again.
						return;
					}
					// After a successful blend, the overlay is marked masked, its scale and mask
					// buttons are hidden, and its touch listener is removed. This pins it in place
					// until it is activated again, and activateFire then reads isMasked to keep
					// those buttons hidden.
					if (mActiveFire != null) {
						mActiveFire.setMasked(true);
						showZoomIcons(false);
						showMaskIcon(false);
						mActiveFire.setOnTouchListener(null);
					} else {
						Toast.makeText(EditorActivity.this, R.string.choose_damage_first,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		mRotateLeft = (ImageView) findViewById(R.id.turn_left);
		mRotateRight = (ImageView) findViewById(R.id.turn_right);
		mRotateLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Return left");
				if (mActiveFire != null) {
					rotateForMask(false);
				}
			}
		});
		mRotateRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Return right");
				if (mActiveFire != null) {
					rotateForMask(true);
				}
			}
		});

		mScaleUp = (ImageView) findViewById(R.id.scale_up);
		mScaleUp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "Scale up");
				if (mActiveFire != null) {
					scaleForMask(true);
				}
			}
		});

		mScaleDown = (ImageView) findViewById(R.id.scale_down);
		mScaleDown.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "Scale down");
				if (mActiveFire != null) {
					scaleForMask(false);
				}
			}
		});

		mDelete = (ImageView) findViewById(R.id.delete);
		mDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "Remove fire");
				if (mActiveFire != null) {
					// Removing the map entry as well as the view means a later tap on the same
					// icon builds a fresh overlay through addFire instead of reselecting the
					// deleted one.
					mFireWrapper.removeView(mActiveFire);
					if (mFires.containsKey(mActiveFire.getFireId())) {
						mFires.remove(mActiveFire.getFireId());
					}
					mActiveFire = null;
					mActiveButton.setBackgroundColor(android.R.color.transparent);
				}
			}
		});

		// Loads the first category into the icon strip and sets its control visibility before the
		// user touches the drawer.
		selectItem(0);

		AppRater.appLaunched(this);
	}

	private void showMaskIcon(boolean show) {
		mMaskButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void showZoomIcons(boolean show) {
		mScaleDown.setVisibility(show ? View.VISIBLE : View.GONE);
		mScaleUp.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Rotates the active mask by one degree.
	 * 
	 * @param clockwise
	 *            true rotates clockwise, false counterclockwise.
	 */
	private void rotateForMask(boolean clockwise) {
		// Each tap rotates the current bitmap by one degree and replaces it, so rotations
		// accumulate in the pixels and each one resamples the previous result. createBitmap sizes
		// the output to the rotated bounds, so a 100 x 100 bitmap turned one degree comes back
		// about 102 pixels square, and the overlay grows slightly with every tap.
		Log.v(TAG, "Bitmap mask x: " + mActiveFire.getWidth() + " y: " + mActiveFire.getHeight());
		float angle = clockwise ? 1 : -1;
		Matrix mat = new Matrix();
		mat.postRotate(angle, mActiveFire.getWidth() / 2, mActiveFire.getHeight() / 2);
		Bitmap source = ((BitmapDrawable) mActiveFire.getDrawable()).getBitmap();
		Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
				mat, true);
		// The old bitmap is recycled only after the rotated copy exists, because createBitmap
		// still reads from it.
		source.recycle();
		mActiveFire.setImageBitmap(result);
	}

	/**
	 * Scale the mask.
	 * 
	 * @param up
	 *            boolean to indicate if we scale up or down.
	 */
	private void scaleForMask(boolean up) {
		if (mActiveFire != null) {
			// The bitmap is resized by a factor of 1.1 on each tap. A 200 x 100 bitmap becomes 220
			// x 110 going up, or 182 x 91 going down (200/1.1 = 181.8 rounds to 182). A side of 1
			// stays 1 going down, since 1/1.1 rounds back to 1.
			float scale = 1.1f;

			Bitmap source = ((BitmapDrawable) mActiveFire.getDrawable()).getBitmap();
			int nx = source.getWidth();
			int ny = source.getHeight();

			if (up) {
				nx = Math.round(nx * scale);
				ny = Math.round(ny * scale);
			} else {
				nx = Math.round(nx / scale);
				ny = Math.round(ny / scale);
			}

			// If either side would exceed 2048, the change is refused and the current bitmap is
			// kept unchanged.
			if (nx > 2048 || ny > 2048) {
				Toast.makeText(EditorActivity.this, R.string.max_image_size, Toast.LENGTH_LONG).show();
			} else {
				Bitmap result = Bitmap.createScaledBitmap(source, nx, ny, true);

				source.recycle();
				mActiveFire.setImageBitmap(result);
			}
		}
	}

	/**
	 * Activates a fire. Selects the icon and shows the fire, adding it to the
	 * image if it is not there yet.
	 * 
	 * @param fireId
	 *            The fires id.
	 */
	private void activateFire(int fireId, ImageView view, boolean maskable) {
		// Clears the highlight of the previously selected icon before marking the tapped one.
		if (mActiveButton != null) {
			mActiveButton.setBackgroundResource(android.R.color.transparent);
		}
		view.setSelected(true);
		view.setBackgroundResource(android.R.color.holo_red_light);
		mActiveButton = view;

		// Only the active overlay keeps a touch listener, so a drag never moves an overlay other
		// than the selected one.
		if (mActiveFire != null) {
			mActiveFire.setOnTouchListener(null);
		}

		// The id is the drawable resource of the overlay image, so reuse is per image, not per
		// icon view.
		if (mFires.containsKey(fireId)) {
			mActiveFire = mFires.get(fireId);
		} else {
			mActiveFire = addFire(fireId, maskable);
			mFires.put(fireId, mActiveFire);
		}

		// The order of these calls matters, because showRotationControls also shows or hides the
		// zoom icons. In the maskable, unmasked branch, showZoomIcons(true) must come after
		// showRotationControls(false), or the zoom icons stay hidden.
		if (mActiveFire.isMaskable()) {
			if (mActiveFire.isMasked()) {
				showMaskIcon(false);
				showRotationControls(false);
				showZoomIcons(false);
			} else {
				showMaskIcon(true);
				showRotationControls(false);
				showZoomIcons(true);
			}
		} else {
			// Overlays that cannot be masked get rotation and scaling but never the blend button.
			showMaskIcon(false);
			showZoomIcons(true);
			showRotationControls(true);
		}

		// A new listener is attached on every activation, which also makes a masked overlay
		// draggable again after its listener was cleared at blending time.
		mActiveFire.setOnTouchListener(new CustomOnTouchListener());

	}

	/**
	 * Instantiates a new fire image view and adds it to the image.
	 * 
	 * @param resource
	 *            The resource id of the fires bitmap.
	 * @param maskable
	 *            If this fire can do masking.
	 * @return the new created fire
	 */
	private FireImageView addFire(int resource, boolean maskable) {
		FireImageView fire = new FireImageView(this);
		fire.setFireId(resource);
		fire.setScaleType(ScaleType.MATRIX);
		fire.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		fire.setMaskable(maskable);
		String imageUri = "drawable://" + resource;
		mImageLoader.displayImage(imageUri, fire);
		fire.invalidate();
		fire.setOnTouchListener(new CustomOnTouchListener());
		mFireWrapper.addView(fire);
		return fire;
	}

	/**
	 * Add a new image to the view. It sets a listener to get some object, that
	 * there is some change in the view.
	 * 
	 * @param imageURI
	 *            the picked image.
	 */
	private void addImage(final Uri imageURI) {
		// The file path read here only goes to the log. The picture itself is loaded from the
		// content Uri below.
		String[] filePathColumn = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DESCRIPTION };
		Cursor cursor = getContentResolver().query(imageURI, filePathColumn, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String filePath = "file:///" + cursor.getString(columnIndex);
		cursor.close();

		Log.v(TAG, "Load image: " + filePath);

		// EXACTLY scaling fits the decoded bitmap to the view. RGB_565 uses 2 bytes per pixel
		// instead of the 4 of ARGB_8888. EXIF orientation is applied so rotated camera shots
		// appear upright.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();

		mImageLoader.displayImage(imageURI.toString(), mCurrentPicture, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The picture stays hidden while it loads. On completion it is fitted to
						// the view and its zoom is reset to 1, so any pan or zoom from a previous
						// photo does not carry over.
						mCurrentPicture.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						Log.v(TAG, "View visible");
						mCurrentPicture.setVisibility(View.VISIBLE);
						mCurrentPicture.fitImageToView();
						mCurrentPicture.setZoom(1.0f);
						mCurrentPicture.invalidate();
						view.invalidate();
						view.setVisibility(View.VISIBLE);

					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The share path leaves the controls invisible after saveImage. Returning from the chooser
		// resumes the activity, and this call brings the controls back.
		controlsVisibility(View.VISIBLE);
	}

	private void showAddButton(boolean show) {
		if (mAddButton != null) {
			if (!show) {
				mAddButton.setVisibility(View.GONE);
			} else {
				mAddButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * insertImage returns the new content Uri as a string, or null on failure, in which case
	 * nothing else is attempted. DATE_TAKEN is set to now so galleries sort the image as new. The
	 * media scan broadcast is sent only when a file path could be resolved, and that path, or
	 * null, is returned.
	 */
	private String saveInternal(Bitmap image) {
		Log.v(TAG, "Save image.");
		String savePath = null;
		String imageUri = MediaStore.Images.Media.insertImage(getContentResolver(), image, FILE_TITLE,
				FILE_DESCRIPTION);

		Log.v(TAG, "ImageUri: " + imageUri);
		if (imageUri == null) {
			Log.e(TAG, "Save failed");
			Toast.makeText(this, R.string.error_saving, Toast.LENGTH_LONG).show();
			return null;
		}

		Uri uri = Uri.parse(imageUri);
		savePath = getRealPathFromURI(uri);

		Log.v(TAG, "Save path: " + savePath);

		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		int updated = getContentResolver().update(uri, cv, null, null);
		Log.v(TAG, updated + " rows were updated");

		if (savePath == null) {
			Log.e(TAG, "Save failed");
			Toast.makeText(this, R.string.error_saving, Toast.LENGTH_LONG).show();
		} else {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(uri);
			sendBroadcast(mediaScanIntent);
		}
		return savePath;
	}

	/**
	 * managedQuery binds the cursor to the activity lifecycle, which is why it is not closed here.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every handled item, including ones the drawer toggle consumes. Only a
		// failed share returns false.
		boolean result = true;

		// A home button tap consumed by the drawer toggle only opens or closes the drawer and
		// skips the menu items below.
		if (mDrawerToggle.onOptionsItemSelected(item)) {

		} else {
			switch (item.getItemId()) {
			case R.id.change_image:
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
				result = true;
				break;
			case R.id.save:
				String pathSaved = saveImage();
				if (pathSaved != null) {
					Toast.makeText(EditorActivity.this, R.string.image_saved, Toast.LENGTH_LONG).show();
				}
				// saveImage leaves the controls invisible, so they are shown again once saving
				// ends, whether it succeeded or not.
				controlsVisibility(View.VISIBLE);
				result = true;
				break;
			case R.id.share:
				String path = saveImage();
				if (path == null) {
					Toast.makeText(EditorActivity.this, R.string.error_sharing, Toast.LENGTH_LONG).show();
					result = false;
				} else {
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("image/png");
					// Shares the saved file through a file Uri built from the path saveInternal
					// resolved.
					sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					startActivity(Intent.createChooser(sharingIntent, "Share image using"));
				}
				break;
			case R.id.hideshowcontrols:
				// The menu item's title is switched along with the controls, so it always names
				// the action the next tap will perform.
				if (mControls.getVisibility() == View.VISIBLE) {
					controlsVisibility(View.INVISIBLE);
					item.setTitle(R.string.show_controls);
				} else {
					controlsVisibility(View.VISIBLE);
					item.setTitle(R.string.hide_controls);
				}
				break;
			case R.id.rate_me:
				AppRater.rateApp(this);
				break;
			case R.id.share_app:
				shareTextUrl();
				break;
			default:
				break;
			}
		}

		return result;
	}

	private void shareTextUrl() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// With this flag, the chosen share app's activity is cleared when the task is reset from
		// the launcher.
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		// Add data to the intent, the receiving app will decide
		// what to do with it.
		share.putExtra(Intent.EXTRA_SUBJECT, "Dude car prank!");
		share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
				+ "com.carprank.free");

		startActivity(Intent.createChooser(share, getString(R.string.share_app)));
	}

	/**
	 * The add button follows the other controls until a picture is picked. From then on, every
	 * call hides it.
	 */
	private void controlsVisibility(int visibility) {
		mControls.setVisibility(visibility);
		mFireIconsList.setVisibility(visibility);
		mAddButton.setVisibility(visibility);
		if (mImageUri != null) {
			mAddButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the image with the overlays.
	 * 
	 * @return the path of the saved image, or null if saving failed.
	 */
	private String saveImage() {
		// Each save may show an ad first, depending on displayAd's preference checks.
		displayAd();
		String savePath = null;
		if (mCurrentPicture.getDrawable() == null) {
			Toast.makeText(EditorActivity.this, R.string.choose_picture_first,
					Toast.LENGTH_LONG).show();
			return null;
		} else {
			// Controls are hidden before the snapshot so they do not appear in the saved picture.
			// The crop keeps only the picture's rectangle within the root view, overlays included.
			controlsVisibility(View.INVISIBLE);

			mRootView.setDrawingCacheEnabled(true);
			Bitmap rootBitmap = mRootView.getDrawingCache();
			Bitmap croppedBitmap = Bitmap.createBitmap(rootBitmap, mCurrentPicture.getLeft(),
					mCurrentPicture.getTop(), mCurrentPicture.getMeasuredWidth(),
					mCurrentPicture.getMeasuredHeight());

			savePath = saveInternal(croppedBitmap);

			if (savePath == null) {
				Toast.makeText(EditorActivity.this, R.string.error_saving, Toast.LENGTH_LONG).show();
				return null;
			}
		}
		return savePath;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful pick changes state, by storing mImageUri, loading the picture and
		// hiding the add button. A cancelled pick keeps the previous picture and shows a prompt.
		if (resultCode == RESULT_OK) {
			mImageUri = data.getData();
			Uri selectedImageUri = data.getData();
			String filemanagerstring = selectedImageUri.getPath();

			String selectedImagePath = getPath(selectedImageUri);

			if (selectedImagePath != null) {
				System.out.println(selectedImagePath);
			} else {
				System.out.println("selectedImagePath is null");
			}
			if (filemanagerstring != null) {
				System.out.println(filemanagerstring);
			} else {
				System.out.println("filemanagerstring is null");
			}

			if (selectedImagePath != null) {
				System.out.println("selectedImagePath is the right one for you!");
			} else {
				System.out.println("filemanagerstring is the right one for you!");
			}
			addImage(mImageUri);
			showAddButton(false);
		} else {
			Log.e(TAG, "BAD");
			Toast.makeText(EditorActivity.this, R.string.choose_picture, Toast.LENGTH_LONG).show();
		}
	}

	private void displayAd() {
		// No ad is shown on the first run or when ranUpInLastTwoMinutes is true. Otherwise one is
		// requested on each call.
		if (!(SharedPrefHelper.isFirstRun(this, true) || SharedPrefHelper.ranUpInLastTwoMinutes(this))) {
			new AdsHelper().displayAd(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Activity start and stop are reported in pairs from onStart and onStop for analytics
		// screen tracking.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Create a bitmap from the image with the selected damage within the
	 * bitmap.
	 * 
	 * @return true if the overlay was blended, false if the blend was refused.
	 */
	private boolean createMaskedDamage() {

		// Blending works in these steps. First it takes a snapshot of the photo with the overlay
		// hidden. Then it cuts from that snapshot the rectangle under the overlay, at the
		// overlay's margins and the size of its bitmap. Finally it blends the overlay onto that
		// cut and makes the result the overlay's new image, so the overlay takes on the photo's
		// texture at its spot.
		if (mActiveFire == null) {
			Toast.makeText(EditorActivity.this, R.string.choose_damage_first, Toast.LENGTH_SHORT)
					.show();
		} else {
			Bitmap rootBitmap = createCropImage();

			if (rootBitmap == null) {
				Toast.makeText(EditorActivity.this, getString(R.string.error_mask_image),
						Toast.LENGTH_LONG).show();
				return false;
			}

			Bitmap damageSource = ((BitmapDrawable) mActiveFire.getDrawable()).getBitmap();
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mActiveFire
					.getLayoutParams();
			// Negative margins, left by dragging past the top or left edge, are clamped to 0. This
			// writes into the overlay's own layout parameters, so the crop starts inside the
			// snapshot.
			if (lp.leftMargin < 0) {
				lp.leftMargin = 0;
			}
			if (lp.topMargin < 0) {
				lp.topMargin = 0;
			}

			Bitmap croppedBitmap = null;
			try {
				// A rectangle reaching past the snapshot throws IllegalArgumentException. For
				// example, with a snapshot 480 wide and an overlay 200 wide at leftMargin 300, 300
				// + 200 = 500 > 480, and the blend is refused.
				croppedBitmap = Bitmap.createBitmap(rootBitmap, lp.leftMargin, lp.topMargin,
						damageSource.getWidth(), damageSource.getHeight());
			} catch (IllegalArgumentException e) {
				Toast.makeText(EditorActivity.this, R.string.error_damage_out_of, Toast.LENGTH_SHORT).show();
				return false;
			}

			if (croppedBitmap == null) {
				Toast.makeText(EditorActivity.this, R.string.error_damage_out_of, Toast.LENGTH_SHORT).show();
				return false;
			}

			Bitmap result = getMaskedBitmap(croppedBitmap, damageSource);
			mActiveFire.setImageBitmap(result);
			return true;
		}
		return false;
	}

	/**
	 * A Canvas needs a mutable bitmap, so an immutable crop is first copied into a mutable
	 * ARGB_8888 bitmap and the crop is recycled. OVERLAY mode combines each overlay pixel with the
	 * photo pixel below it. The overlay's old bitmap is recycled because the caller replaces it
	 * with the result.
	 */
	private static Bitmap getMaskedBitmap(Bitmap croppedBitmap, Bitmap damageSource) {
		Bitmap result = null;
		if (croppedBitmap.isMutable()) {
			result = croppedBitmap;
		} else {
			result = croppedBitmap.copy(Bitmap.Config.ARGB_8888, true);
			croppedBitmap.recycle();
		}

		result.setHasAlpha(true);

		Canvas canvas = new Canvas(result);

		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
		canvas.drawBitmap(damageSource, 0, 0, paint);
		damageSource.recycle();
		return result;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The toggle's indicator is synced after the instance state has been restored.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/** Loads the icons of the chosen drawer category. */
	private void selectItem(int position) {
		// Clears the strip before each category, so icons never mix across categories. The default
		// case therefore leaves the strip empty.
		mFireIconsListWrapper.removeAllViews();


		switch (position) {
		// Each icon array is paired by index with its image array, because reloadIcons binds icon
		// i to image i. The image array must be at least as long as the icon array.
		case 0: {
			int[] fireImages = { R.drawable.fire5, R.drawable.fire0, R.drawable.fire1,
					R.drawable.fire2, R.drawable.fire3, R.drawable.fire4 };
			int[] fireIcons = { R.drawable.fire5button, R.drawable.fire0button, R.drawable.fire1button,
					R.drawable.fire2button, R.drawable.fire3button, R.drawable.fire4button };
			reloadIcons(fireIcons, fireImages, false);
			showRotationControls(true);
			showMaskIcon(false);
			break;
		}
		case 1: {
			int[] wheelIcons = { R.drawable.wheels1button, R.drawable.wheels2button,
					R.drawable.wheel4button, R.drawable.wheel5button, R.drawable.wheel31button,
					R.drawable.wheel32button };
			int[] wheelImages = { R.drawable.wheels1, R.drawable.wheels2, R.drawable.wheel4,
					R.drawable.wheel5, R.drawable.wheel31, R.drawable.wheel32 };
			reloadIcons(wheelIcons, wheelImages, false);
			showRotationControls(true);
			break;
		}
		case 2: {
			int[] oilIcons = { R.drawable.oilleak1button, R.drawable.oilleak2button, };
			int[] oilImages = { R.drawable.oilleak1, R.drawable.oilleak2, };
			reloadIcons(oilIcons, oilImages, false);
			showRotationControls(true);
			showMaskIcon(false);
			break;
		}
		case 3: {
			int[] dentIcons = { R.drawable.dent1button, R.drawable.dent2button, R.drawable.dent3button,
					R.drawable.dent4button, R.drawable.dent5button, R.drawable.dent6button, };
			int[] dentImages = { R.drawable.dent1, R.drawable.dent2, R.drawable.dent3, R.drawable.dent4,
					R.drawable.dent5, R.drawable.dent6, };
			// The only category loaded as maskable, so only these overlays get the blend button
			// and lose rotation.
			reloadIcons(dentIcons, dentImages, true);
			showZoomIcons(true);
			showRotationControls(false);

			// The blending help dialog appears only while the preference helper allows it.
			if (SharedPrefHelper.showHowToBlend(this)) {
				HowToDialogsHelper.showHowToBlendDialog(this);
			}
			break;
		}
		case 4: {
			int[] clampIcons = { R.drawable.clamp1button, };
			int[] clampImages = { R.drawable.clamp1 };
			reloadIcons(clampIcons, clampImages, false);
			showRotationControls(true);
			showMaskIcon(false);
			break;
		}
		
		
		default:
			break;
		}
	}

	/**
	 * Shows or hides the rotation controls.
	 * 
	 * @param show
	 *            true to show them, false to hide them.
	 */
	private void showRotationControls(boolean show) {

		// Also toggles the scale buttons, so callers that want the zoom icons without rotation
		// must call showZoomIcons(true) afterwards.
		mRotateRight.setVisibility(show ? View.VISIBLE : View.GONE);
		mRotateLeft.setVisibility(show ? View.VISIBLE : View.GONE);
		mScaleDown.setVisibility(show ? View.VISIBLE : View.GONE);
		mScaleUp.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The controls and the active overlay are hidden so the snapshot shows only the photo, and
	 * both are shown again before returning. The method returns null without an active overlay, or
	 * when the crop fails; in that case the exception is reported to analytics instead of being
	 * thrown.
	 */
	private Bitmap createCropImage() {
		Bitmap rootBitmap = null;
		if (mActiveFire == null) {
			Toast.makeText(EditorActivity.this, R.string.choose_damage_first, Toast.LENGTH_SHORT)
					.show();
		} else {
			controlsVisibility(View.INVISIBLE);
			mActiveFire.setVisibility(View.INVISIBLE);

			mRootView.setDrawingCacheEnabled(true);
			Bitmap drawingCache = mRootView.getDrawingCache();
			int width = mCurrentPicture.getMeasuredWidth();
			int height = mCurrentPicture.getMeasuredHeight();

			// A zero measured size, before the view is measured, falls back to the laid-out width
			// and height.
			if (width <= 0) {
				width = mCurrentPicture.getWidth();
			}

			if (height <= 0) {
				height = mCurrentPicture.getHeight();
			}

			try {
				rootBitmap = Bitmap.createBitmap(drawingCache, mCurrentPicture.getLeft(),
						mCurrentPicture.getTop(), width, height);
			} catch (IllegalArgumentException e) {
				// track if there's any error
				EasyTracker easyTracker = EasyTracker.getInstance(this);
				easyTracker.send(MapBuilder.createException(
						new StandardExceptionParser(this, null)
								.getDescription(Thread.currentThread().getName(), e), false).build());
			}
			mActiveFire.setVisibility(View.VISIBLE);
			controlsVisibility(View.VISIBLE);
		}
		return rootBitmap;
	}

	private void reloadIcons(int[] iconIds, final int[] fires, final boolean maskable) {
		LayoutInflater inflater = getLayoutInflater();

		// Builds one icon view per entry. finalI is a final copy of the loop index so the click
		// handler can read it and pass the matching image id with the category's maskable flag.
		for (int i = 0; iconIds.length > i; i++) {
			ImageView view = (ImageView) inflater.inflate(R.layout.icon_imageview, null);
			String imageUri = "drawable://" + iconIds[i];
			mImageLoader.displayImage(imageUri, view);
			// Sets the drawable directly, so the icon shows at once instead of waiting for the
			// asynchronous loader.
			view.setImageDrawable(getResources().getDrawable(iconIds[i]));
			final int finalI = i;
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					activateFire(fires[finalI], (ImageView) v, maskable);
				}
			});

			mFireIconsListWrapper.addView(view);
		}
	}

	/**
	 * Returns the DATA column for the Uri, or null when the query yields no cursor. managedQuery
	 * leaves closing the cursor to the activity.
	 */
	@SuppressWarnings("deprecation")
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		String path = null;
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}

	/**
	 * Reads only a little part of the image for the preview. Especially a
	 * little part is not expensive.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);

		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {
			String filePath = params[0];
			BitmapRegionDecoder brd = null;
			try {
				brd = BitmapRegionDecoder.newInstance(filePath, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return brd.decodeRegion(new Rect(10, 10, 50, 50), null);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Before the bitmap is set, both a null result and a view that has already been
			// collected are checked.
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	/**
	 * Drags a view by adding each change in raw screen coordinates to its top and left margins.
	 * Raw coordinates do not shift as the view moves under the finger, unlike view-relative ones.
	 * For example, with prevX at 100 and a move event at 130, leftMargin grows by 30 and prevX
	 * becomes 130.
	 */
	public class CustomOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			final int X = (int) event.getRawX();
			final int Y = (int) event.getRawY();
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:

				prevX = X;
				prevY = Y;

				// FrameLayout subtracts a child's margins from its available space when measuring
				// it. Negative right and bottom margins of twice the view's size add that space
				// back, so a view dragged toward the right or bottom edge keeps its full size
				// instead of being squeezed.
				layoutParams.bottomMargin = view.getHeight() * -2;
				layoutParams.rightMargin = view.getWidth() * -2;

				view.setLayoutParams(layoutParams);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Move events have already updated prevX and prevY, so lifting the finger adds
				// only the movement since the last move event, often zero.
				layoutParams.topMargin += Y - prevY;
				layoutParams.leftMargin += X - prevX;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					view.setLayoutParams(layoutParams);
				} else {
					// Before API 11, the offset is applied as padding instead of through the
					// layout parameters.
					view.setPadding(layoutParams.leftMargin, layoutParams.topMargin, 0, 0);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				layoutParams.topMargin += Y - prevY;
				prevY = Y;
				layoutParams.leftMargin += X - prevX;
				prevX = X;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					view.setLayoutParams(layoutParams);
				} else {
					view.setPadding(layoutParams.leftMargin, layoutParams.topMargin, 0, 0);
				}
				break;
			default:
				// Other actions are not consumed, so they pass on to other handlers.
				return false;
			}
			return true;
		}
	}
}
