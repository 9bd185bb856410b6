package com.britero.ProverbiosArabes;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Index screen that displays the gallery photos as thumbnails in a grid.
 * Touching a photo opens its detail screen; a long press offers the
 * wallpaper and share options.
 */
public class Gallery183278 extends AndromoActivity
    implements PhotoClickListener {

	// Enable wallpaper/share context menu options if not a low-end device
	private static boolean wallpaperEnabled = !DeviceCapabilities.isLowEndDevice();
	private static boolean shareEnabled = true;

	// Helper class used to determine app behavior
  	private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

  protected RecyclerView recyclerView;
  protected RecyclerView.LayoutManager layoutManager;
  PhotoAdapter adapter;

  int permissionRequestCode;

  // Value loaded from AppConfig on first create
  int cachedConfig = -1;
    
  private int pendingPosition;

    // ========= LISTENERS & HANDLERS ===========
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    
    private int itemWidth = 0;
    private int spanCount = 0;
    // Set to 0 for linear layout (sometimes preferable for debugging), or
    // set to 1 for grid layout.
    private int layoutMode = 1;

    // Copies the photo asset into the public pictures directory and returns its file URI.
    // Performed if user invokes 'Set as wallpaper' on long-click
    private Uri copyPhotoToGallery(int index, boolean copyToWallpaperDir) {

    	// Fetch photo path for requested index, and get a URI to the file
    	String photoFile = getPhotoPath(index);
    	if (photoFile == "")
    		return null;
    	Uri photoUri = Uri.parse(photoFile);
    	if (photoUri == null)
    		return null;

    	String fileName, fileExt;

    	// Determine file name and extension from the asset file path
    	// 'file999.jpg' -> Name: file999, ext: .jpg
    	String originalName = photoUri.getLastPathSegment();
    	fileExt = originalName.substring(originalName.lastIndexOf("."));
    	if (copyToWallpaperDir) {
    		
    		if (originalName != null && !"".equals(originalName)) {
    			fileExt = originalName.substring(originalName.lastIndexOf("."));
    			// Every wallpaper copy is proposed as "wallpaper" plus the asset's extension.
    			// uniqueFilePath then adds the counter.
    			fileName = "wallpaper";
    		} else {
    			fileName = "wallpaper";
    			fileExt = ".jpg";
    		}
    	} else {
    		if (originalName == null || "".equals(originalName)) {
    			fileName = "image";
    			fileExt = ".jpg";
    		} else {
    			fileName = originalName;
    		}
    	}

    	// We'll use a File object to determine the desired destination URI, as well
    	// as eventually writing the file bytes out to the user's gallery dir!
    	File fileDir;
    	// getExternalStoragePublicDirectory exists from API 8 (Froyo). Older devices build the
    	// same Pictures subfolder by hand.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            fileDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES),
                    File.separator + "Proverbios Arabes en español");
    	} else {
    		fileDir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "Pictures"
    				+ File.separator + "Proverbios Arabes en español");
    	}
        // Creates the app's picture folder and any missing parents on the first copy.
        if (!fileDir.exists()) fileDir.mkdirs();

        // Get a safe (non-conflicting) file location that we can copy the
        // source asset file to (uniqueFilePath uses fileName as 'proposed' only)
        String filePath = fileDir.getAbsolutePath();
        if (filePath != null)
            filePath = uniqueFilePath(filePath, fileName, fileExt);
        Uri newFileUri = null;
        File newFile = null;
        if (filePath != null) {
        	newFileUri = Uri.parse(filePath);
        	if (newFileUri != null) {
                newFile = new File(newFileUri.getPath());
            }
        }
        if (newFile != null) {
        	try {
        		// openFd reads the asset straight from the package. If an IOException is thrown,
        		// it is printed and the partial copy deleted, and the URI below is still returned.
        		copyStream(getResources().getAssets().openFd(photoFile), newFile);
        		// Let the media scanner pick up the new file
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newFileUri));
        	} catch (IOException e) {
        		e.printStackTrace();
        		newFile.delete();
        	}
        }
        // The URI is returned whether or not the copy succeeded. A missing file makes
        // insertIntoMediaStore return null, and the chooser is then skipped.
        return newFileUri;
    }

    // Looks up the file in the MediaStore, inserting it if missing, and returns its content URI
    private static Uri insertIntoMediaStore(Context context, File file) {
        String newFilePath = file.getAbsolutePath();
        // Looks the file up by its path first, so repeated calls reuse the existing MediaStore row
        // instead of adding a duplicate.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { newFilePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                .getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (cursor != null) cursor.close();
            // Only a file that actually exists on disk is registered; otherwise null tells the
            // caller there is nothing to offer.
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, newFilePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
            } else {
                return null;
            }
        }
    }

    // Given a file path, returns a string that can be used to fetch a read/write
    // output stream pointing to a file that doesn't exist.
    //   Returns a string with "file://" prepended, suitable for use as a file URI.
    private static String uniqueFilePath (String filePath, String fileName, String fileExt) {
    	// Tries "wallpaper.jpg", then "wallpaper1.jpg", "wallpaper2.jpg" and so on until no file
    	// of that name exists. Earlier copies are never overwritten.
    	String fileNameWithExt = fileName + fileExt;
        File f = new File(filePath, fileNameWithExt);
        int n = 0;
        while (f.exists()) {
            n++;
            fileNameWithExt = fileName + n + fileExt;
            f = new File(filePath, fileNameWithExt);
        }
        return ("file://" + filePath + File.separator + fileNameWithExt);
    }

    /**
     * Copy data from a source asset to destFile.
     * Throws the IOException if copying fails.
     */
    private static void copyStream (AssetFileDescriptor inputStream, File destFile)
    		throws IOException {

        InputStream in = null;
        OutputStream out = null;

        try {

            // Copies in 8 KB chunks, so memory use stays the same for any image size.
            byte[] transferData = new byte[8192];
            int readBytes = 0;

            in = new BufferedInputStream(inputStream.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));

            // Transfer data from input to output
            while ((readBytes = in.read(transferData)) != -1) {
                // Writes only the bytes just read, because the last chunk is usually shorter than
                // the buffer.
                out.write(transferData, 0, readBytes);
            }

        } catch (IOException e) {

        	e.printStackTrace();
        	// We want the parent method to know about the problem
        	throw e;

        } finally {

            try {
                if (in != null) in.close();
                // Closing the buffered output flushes its remaining bytes; the file is complete
                // only after this close.
                if (out != null) out.close();
            } catch (IOException e) {
            	e.printStackTrace();
            	// We want the parent method to know about the problem
            	throw e;
            }

        }

    }

 // Return asset path pointing to the photo file for the requested index
    private String getPhotoPath(int index) {

        String[] photoFiles = getResources().getStringArray(R.array.Gallery183278_photo_files);
        String fileName = "";
        // An empty entry in the array yields "", and every caller checks for that and stops.
        if (photoFiles[index] != "") {
            // This prefix must match the one the adapter uses to load thumbnails, or the grid and
            // the actions would point at different files.
            fileName = "Gallery183278/gallery_0/" + photoFiles[index];
        }
    	return fileName;
    	
    }
    
    // Sets the photo as wallpaper, directly on old devices or through a chooser otherwise
    private void applyWallpaper(int index) {

		if (wallpaperEnabled == true) {
			// Newer devices, or ones where WallpaperHelper is available, go through the "set as"
			// chooser; the rest set the wallpaper directly from the asset stream.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD 
					|| WallpaperHelper.isAvailable()) {
				openSetAsWallpaper(index);
			} else {
				String photoFile = this.getPhotoPath(index);
				if (photoFile == "")
					return;
				try {
					// Set before setStream so that the WALLPAPER_CHANGED broadcast this triggers
					// shows the success toast. It is reset on failure so no toast appears.
					wallpaperPending = true;
					InputStream input = getResources().getAssets().open(photoFile);
					try {
						WallpaperManager.getInstance(this).setStream(input);
					} finally {
						input.close();
					}
					// Analytics title lookup; the result is not used
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, 
							Toast.LENGTH_LONG).show();
				}

			}
    	}

    }
	
	private void openSetAsWallpaper(int index) {
		
		if (wallpaperEnabled == true) {
			
			String photoFile = getPhotoPath(index);
        	if (photoFile == "")
        		return;
			
        	// wallpaperEnabled is always true here, so the copy is named "wallpaper". A public
        	// copy is needed because other apps can read it through MediaStore, but not from
        	// inside the package.
        	Uri photoUri = copyPhotoToGallery(index, wallpaperEnabled);
        	File photoFilePath = new File(photoUri.getPath());
        	Uri asUri = insertIntoMediaStore(this, photoFilePath);
        	
        	if (asUri != null) {
        	    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        	    intent.setDataAndType(asUri, "image/*");
        	    intent.putExtra("mimeType", "image/*");
        	    // Lets whichever app is picked open the MediaStore URI without holding storage
        	    // permission itself.
        	    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        	    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        	    
            	// Show all compatible apps in a chooser dialog
        	    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        	    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        		// Analytics title lookup; the result is not used
        		getActivityTitleForAnalytics();
        	    try {
        	    	startActivity(chooser);
        	    } catch (ActivityNotFoundException ex) {
        	    	
        	    	// Reached when no app handles ATTACH_DATA: the system wallpaper chooser is
        	    	// tried first, then a direct setStream from the asset.
        	    	if (WallpaperHelper.hasWallpaperChooser())
        	    		WallpaperHelper.showWallpaperChooser(this);
        	    	else {
        	    		// Fall back onto previous method, and just set the wallpaper
        	    		try {
	        	    		if (photoFile == "")
	        	        		return;
	        				try {
	        					wallpaperPending = true;
	        					InputStream input = getResources().getAssets().open(photoFile);
	        					try {
	        						WallpaperManager.getInstance(Gallery183278.this).setStream(input);
	        					} finally {
	        						input.close();
	        					}
	        					// Analytics title lookup; the result is not used
	        					getActivityTitleForAnalytics();
	        				} catch (IOException e) {
	        					wallpaperPending = false;
	        					Toast.makeText(Gallery183278.this, R.string.failed_to_set_wallpaper, 
	        							Toast.LENGTH_LONG).show();
	        				}
	
	        			} catch (NullPointerException nex) {
	        				return;
	        			}
        			}

        		}
        	}
            
        }
        
	}
	
	/**
	 * Listens for any wallpaper change while this screen exists. It shows a toast only for changes
	 * this screen started.
	 */
	final class WallpaperReceiver extends android.content.BroadcastReceiver {

	    @Override
	    public void onReceive (Context context, Intent callingIntent) {
	        // Only display this message if we're waiting on a wallpaper change
	        if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, 
                        Toast.LENGTH_LONG).show();
	        }
            // Cleared on every change, so later changes made by other apps show no toast.
            wallpaperPending = false;
              
	    }

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

	    int index = item.getItemId();
	    // The item ID carries the adapter position set in onCreateContextMenu; -1 is
	    // RecyclerView.NO_POSITION, so there is no photo to act on.
	    if (index == -1) {
	    	return super.onContextItemSelected(item);
	    }

	    // The group ID selects the action: 1 is wallpaper and 3 is share, as added in
	    // onCreateContextMenu. No item with group 2 is added there.
	    switch (item.getGroupId()) {

	        case 1:
	        	
	        	// Set as wallpaper
	        	if (wallpaperEnabled == true) {
	        		// Store local state - we'll set the wallpaper upon returning from permission grant
	        		permissionRequestCode = 2;
	        		pendingPosition = index;

		        	// First, check to ensure we have WRITE_EXTERNAL_STORAGE permissions
	            	int permissionState = ContextCompat.checkSelfPermission(this, 
	            			android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	            	if (permissionState != PackageManager.PERMISSION_GRANTED) {

	            		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	            				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            				String rationaleText = getString(R.string.file_save_permission_request);
            				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            				    @Override
            				    public void onClick(DialogInterface dialog, int which) {
            				        // Both dialog buttons share this listener. Only OK goes on to
            				        // request the permission; Cancel just closes the dialog.
            				        if (which == DialogInterface.BUTTON_POSITIVE) {
            		                    // Request permission via the dialog prompt
            		            		ActivityCompat.requestPermissions(Gallery183278.this,
            		            				new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            		            				permissionRequestCode);
            				        }
            				    }
            				};
            				AlertDialog.Builder builder = new AlertDialog.Builder(this);
            				AlertDialog dialog = builder.setMessage(rationaleText)
            						.setPositiveButton(android.R.string.ok, buttonListener)
            						.setNegativeButton(android.R.string.cancel, buttonListener)
            						.create();
            				dialog.show();
	            			
	            		} else {
		            		// Request permission via the dialog prompt
		            		ActivityCompat.requestPermissions(this,
		            				new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
		            				permissionRequestCode);
	            		}
		                
	                } else {

		                // Application already has the permission
		            	applyWallpaper(pendingPosition);

	                }
	        	}
	            break;

	        case 2:
	            break;

	        case 3:
	            // Share image
	        	if (shareEnabled == true) {
		            Intent intent = null;
		            if (shareEnabled == true) {
				        Intent shareIntent = new Intent(Intent.ACTION_SEND);
				        // The type is always declared as JPEG, whatever the asset's extension.
				        shareIntent.setType("image/jpeg");
				        
				        String photoFile = getPhotoPath(index);
				        if (photoFile != "") {
					        // Sharing goes through the app's content provider on the asset path,
					        // so it copies nothing and asks for no storage permission.
					        Uri photoUri = Uri.parse("content://com.britero.ProverbiosArabes.provider.FileAssetProvider/"
					                + photoFile);
					        
					        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
					        intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
				        }
		        
		            }
		            if (intent != null) {
		            	startActivity(intent);
		            }
		            
	        	}
	        	break;

	        default:
	             return super.onContextItemSelected(item);
	    }

	    return true;

	}

    /**
     * Supplies one square thumbnail per entry of the index-files array. The count comes from that
     * array, read once in the constructor.
     */
    public static final class PhotoAdapter
    	extends RecyclerView.Adapter {

    	private final LayoutInflater inflater;
    	private ImageLoader imageLoader = null;
    	      	
        // Resource ID for the bitmap index_files array, used to populate photo list
        int photoIndexFilesResId = R.array.Gallery183278_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private int itemWidth;
        private PhotoClickListener clickListener;

        public PhotoAdapter(final Context context, int widthValue, PhotoClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.imageLoader = ImageLoader.getInstance(context);
            this.resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexFilesResId);
            this.itemWidth = widthValue;
            clickListener = listener;
        }
    	
    	// Create and return a new ViewHolder
    	@Override
    	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// create a new view
		   View groupView = LayoutInflater.from(parent.getContext())
		                    .inflate(R.layout.index_grid_entry, parent, false);
			RecyclerView.ViewHolder vh = new PhotoViewHolder(groupView, itemWidth, clickListener);
			return vh;
    	}

        // Return the total number of photos managed by the adapter
    	@Override
		public int getItemCount() {
            return photoFiles.length;
        }

    	@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    		PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

    		if (photoHolder != null && photoHolder.thumbnail != null) {
    			
    			// Send requested asset path through the image loader, which returns a
                // BitmapDrawable if one is available right away, or null otherwise.
            	String photoFile = "Gallery183278/gallery_0/" + photoFiles[position];
    			ImageLoadCallback imageCallback = new ImageLoadCallback(
                        photoHolder.thumbnail, photoFile);
                // The tag records the path this view is waiting for. It is cleared below when the
                // bitmap arrives at once, so only views still waiting carry a tag.
                photoHolder.thumbnail.setTag(photoFile);
                BitmapDrawable cachedImage = imageLoader.load(photoFile, imageCallback);
          		if (cachedImage != null) {
              		// Got bitmap right away, set it in the ImageView and clear the tag
                    photoHolder.thumbnail.setImageDrawable(cachedImage);
                    photoHolder.thumbnail.setTag(null);
          		}
    		}
    	}

        /**
         * Holds one thumbnail cell, sends taps to the click listener and builds the long-press
         * menu.
         */
        public static final class PhotoViewHolder
        	extends RecyclerView.ViewHolder
        	implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private PhotoClickListener clickListener;
            
            public PhotoViewHolder(View itemView, int itemWidth, PhotoClickListener listener) {
            	super(itemView);
            	
            	clickListener = listener;
            	itemView.setOnClickListener(this);
                // The long-press menu is attached only when at least one option can appear, so no
                // empty menu is ever shown.
                if (wallpaperEnabled || shareEnabled) {
                	itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null)
                	thumbnail.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
            }

            @Override
            public void onClick(View v) {
            	
                if (clickListener != null) {
                	int index = getAdapterPosition();
                    clickListener.openPhotoDetail(index);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu,
            		View v, ContextMenu.ContextMenuInfo menuInfo) {
            	
            	// The adapter position is passed as the menu item ID
            	int index = getAdapterPosition();
            	
	            menu.setHeaderTitle(R.string.photo_context_menu_title);
	            if (wallpaperEnabled == true) {
	            	// The menu item ID carries the position and the group ID the action;
	            	// onContextItemSelected decodes both.
	            	menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
	            }
	            if (shareEnabled == true) {
		            menu.add(3, index, 0, R.string.photo_context_menu_share);
	            }
            	
            }
            
        }
    }

    // Set while waiting for a wallpaper change started from this screen
    private boolean wallpaperPending = false;

    // ========= ACTIVITY LIFECYCLE METHODS ===========

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy; the two calls must stay paired across the
        // activity's lifetime.
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        this.registerReceiver(wallpaperReceiver, filter);

        // The config is loaded only once per activity instance.
        if (cachedConfig == -1)	
        	cachedConfig = AppConfig.loadConfig(this);
        
        // Configurable title
        setToolbarTitle(R.string.Gallery183278_activity_title);

    	// Set up the photo list
    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	if (recyclerView != null) {
    		
    		// Determine item span count based on display width
    		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    		// Example: a 1080x1920 screen gives min(360, 640) = 360 and 3 columns of 360. A
    		// 1920x1080 screen gives min(640, 360) = 360, then 1920/360 = 5 rounded down.
    		itemWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
    		spanCount = display.getWidth() / itemWidth;
    		// Rounds the column count up whenever the division left a remainder. In the landscape
    		// example 5 < 5.33 gives 6 columns, and the next step makes each 1920/6 = 320 wide, so
    		// the columns fill the full width.
    		if (spanCount < ((double) display.getWidth() / itemWidth)) {
    			spanCount += 1;
    		}
    		// Recalculate itemWidth
    		itemWidth = display.getWidth() / spanCount;
    		
    		// use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);
            
            // use a linear or grid layout manager
            switch (layoutMode) {
            	
            	case 0:
            		layoutManager = new LinearLayoutManager(this);
            		break;
            	
            	case 1:
            		layoutManager = new GridLayoutManager(this, spanCount);
            		
            		break;
                
            	default:
                    layoutManager = new LinearLayoutManager(this);

                	break;
                    
            }
            recyclerView.setLayoutManager(layoutManager);

    		// Create and populate photo adapter.
    		adapter = new PhotoAdapter(this, itemWidth, this);
    		
            // Spacing is added only for the grid layout.
            if (layoutMode == 1) {
                float spacingInDp = 4.0F;
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, spacingInDp));
            }
    		
            recyclerView.setAdapter(adapter);
    		
        }
        
        // Ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	AdLoader.loadInto(this, layout);
        
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // For performing actions after a delay (ie, Ad loading) as to not interfere with loading
	@Override
	public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
    	// Load ads here...view should already be inflated
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	// Ads are requested in onCreate and again here after the delay.
    	AdLoader.loadInto(this, layout);
	}

// ========= MENU METHODS ===========

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery183278_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);

	}

	@Override
    protected boolean isParentReachable() {
    	// Up navigation to the parent is offered only under the material theme.
    	return helper.usesTheme(this, "material");
    }
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    // ========= MANAGING DETAIL ACTIVITY ===========
	/**
	 * Callback for PhotoClickListener, called by the individual ViewHolders.
	 */
	@Override
	public final void openPhotoDetail(int index) {

        try {
        	// Try to fetch proper class for detail activity
    		Class<?> detailClass = Class.forName("com.britero.ProverbiosArabes.Gallery183278_Content");
    		// Create intent for detail view
            Intent detailIntent = new Intent(this, detailClass);
            // CLEAR_TOP reuses an existing detail screen in the task instead of stacking another
            // one.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the grid position under this key.
            detailIntent.putExtra("index_position", index);
            Navigator.navigate(this, detailIntent);
        } catch (ClassNotFoundException e) {
        	// If the detail class cannot be found, a tap does nothing.
        	return;
        }

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	    switch (requestCode) {
	        // Request code 2 is the one stored before asking for storage permission to set the
	        // wallpaper.
	        case 2:
	            // User responded to the storage permission request for setting the wallpaper
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            // We now have the necessary permission, and can perform our action
				    applyWallpaper(pendingPosition);
	        	}
	    		break;

		    default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	    }
	    return;
	}
    
}
