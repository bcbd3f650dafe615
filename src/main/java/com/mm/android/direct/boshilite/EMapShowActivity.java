/*
 * Displays a map image whose file path comes in the launching intent and overlays a clickable
 * marker for each channel in the intent's "desc" extra that exists in the local channels table.
 * Tapping a marker returns that channel's id as the activity result. onCreate opens the database
 * and touch handling, then a delayed task decodes the image, fits it to the layout and places the
 * markers. EmapTouchListener pans and pinch-zooms the image matrix and moves the markers with it.
 * After each gesture it rewrites every marker's stored start, center and end points and
 * mEmapViewCenter, so the next gesture and any zoom reset start from the current on-screen
 * positions.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import java.util.ArrayList;

public class EMapShowActivity extends Activity {

    private Activity mActivity;

    /**
     * Drawn for every marker placed from the desc extra, although the marker size used for layout
     * is measured from a different drawable, emap_bind_chose.
     */
    private static final int BINDRES = R.drawable.emap_bind_nor;//icon of a bound channel

    private Matrix mEmapViewMatrix;//the matrix of emapview
    /**
     * Fit-to-layout scale computed in makeImgSuitSize; a pinch that ends below it snaps the map
     * back to mEmapViewMatrix.
     */
    private float mScale;//initial scale of emap bitmap

    /**
     * Set to mScale times the live pinch ratio; InsertEditEmap multiplies fractional marker
     * offsets by it to get pixels.
     */
    private float mCurrentScale;//current scale after scale operator
    /**
     * Screen point that fractional marker offsets are measured from; shifted by each committed
     * drag and scaled about the pinch midpoint after each zoom.
     */
    private Point mEmapViewCenter;//center point of emap rectangle of current screen
    private ImageView mEmapView;//emap view
    private AbsoluteLayout mEmapLayout;//layout for emapview

    private Bitmap mBitmap;

    private ProgressDialog mProgressDialog;

    private Toast mToast;
    /**
     * Channel ids that may not be picked; exit shows a toast instead of returning one of these.
     */
    private ArrayList<Integer> mOpendList;
    private SQLiteDatabase mDataBase;
    /**
     * One entry per placed marker, in placement order; the touch listener rewrites every entry's
     * points after each gesture.
     */
    private ArrayList<EmapChannelElement> mChannelList = new ArrayList<EmapChannelElement>();
    /**
     * Size of a marker icon in pixels, measured once; zero means not yet measured.
     */
    private int mChannelViewWidth ;
    private int mChannelViewHeight;
    private Handler mHandler= new Handler();
    /**
     * Reuses one Toast so repeated taps replace the message instead of queuing new toasts; posting
     * to the UI thread lets callers run on any thread, and nothing is shown once the activity is
     * finishing.
     */
    private void showToast(final int resid) {
        if (!isFinishing()) {
        	
        	this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mToast == null)
	                {
						mToast = Toast.makeText(EMapShowActivity.this, resid,
								 Toast.LENGTH_LONG);
	                }

	                mToast.setText(resid);
	                // Duration 0 is Toast.LENGTH_SHORT, so every show is short even though the
	                // toast was created with LENGTH_LONG.
	                mToast.setDuration(0);
	                mToast.show();
				}
			});

            
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before setContentView, so this comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.emap_show);
		InitData();
    	InitEmapView();
    	// The non-cancelable dialog stays up until InsertEditEmap dismisses it, which it does on
    	// every path, success or failure.
    	mProgressDialog = ProgressDialog.show(mActivity,
				mActivity.getString(R.string.wait),
				mActivity.getString(R.string.wait));
		mProgressDialog.setCancelable(false);
		// The 500 ms delay lets the first layout pass finish; InsertEmap reads the layout's
		// measured and laid-out size, which are zero before then.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				InsertEditEmap();
				
			}
		}, 500);
		
		
    }

    @Override
    protected void onDestroy() {
        // Releases the map bitmap, marker views and their state first, then closes the database;
        // dismissing here covers a destroy while the dialog is still showing.
        clearBitmap();
        if(mDataBase!=null&&mDataBase.isOpen()){
        	mDataBase.close();
        	mDataBase = null;
        }
       
        dismissDialog();
        super.onDestroy();
    }


    /**
     * Adds the map view before any markers so markers added later draw above it, fits the image
     * with makeImgSuitSize using the layout's measured size, then pins the view to that exact
     * size.
     */
    private void InsertEmap(){
    	  mEmapView= new ImageView(this);
          mEmapView.setScaleType(ScaleType.MATRIX);
          mEmapView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                  LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0));
          mEmapView.setImageBitmap(mBitmap);
          // add this imageView to root layout
          mEmapLayout.addView(mEmapView);
          makeImgSuitSize(mEmapLayout.getMeasuredWidth(),mEmapLayout.getMeasuredHeight());
        
          mEmapView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                  mEmapLayout.getMeasuredWidth(), mEmapLayout.getMeasuredHeight(), 0, 0));
    }
    
    
    
    /**
     * Must run before the delayed load, which needs mActivity, mOpendList and mDataBase;
     * devicechannel.db is opened in the app's private storage and created if absent.
     */
    private void InitData(){
    	 mActivity = this;
         mOpendList = getIntent().getIntegerArrayListExtra("openlist");
         mDataBase = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE, null);
         
    }
    
    private void InitEmapView() {
    	
    	// Touches are taken on the whole layout rather than the image view, so a drag or pinch can
    	// start anywhere on screen.
    	mEmapLayout =(AbsoluteLayout)findViewById(R.id.emap_show_root);
    	EmapTouchListener listener = new EmapTouchListener();
    	mEmapLayout.setOnTouchListener(listener);
    	mEmapLayout.setLongClickable(true);
    }
    /**
     * Does nothing when the dialog is absent or already hidden, so every exit path of the load can
     * call it.
     */
    private void dismissDialog() {
    	 if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
    }
    private void InsertEditEmap() {
    	String path = mActivity.getIntent().getStringExtra("path");
   	    try
		{
			mBitmap = BitmapFactory.decodeFile(path);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			// After running out of memory, decoding is retried with inSampleSize 3, which asks the
			// decoder for a subsampled, smaller bitmap.
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = 3;
			mBitmap = BitmapFactory.decodeFile(path, option);
		}
    	// An unreadable path leaves mBitmap null; the map and markers are then never added and the
    	// screen stays empty.
    	if(mBitmap == null){
    		
    		try {
				dismissDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
    		return;
    	}
    	
    	
    	try {
    		InsertEmap();
			String desc =  mActivity.getIntent().getStringExtra("desc");
			if(desc!=null){
				// desc holds entries separated by "::", each "id,x,y", where x and y are the
				// marker's offset from the map center as fractions of image width and height. A
				// malformed entry throws, the catch below stops placing further markers, and
				// markers already placed remain.
				String[] all = desc.split("::");
				for(int i=0;i<all.length;i++){					
					 String[] elem = all[i].split(",");
					 int channelId = Integer.parseInt(elem[0]);
					// Entries whose id has no row in the channels table get no marker.
					if(!checkChannelId(channelId)){
						continue;
					}
					 double xInParent = Double.parseDouble(elem[1]);
					 double yInParent = Double.parseDouble(elem[2]);
					 // Example: a 2000 px wide image at scale 0.54 with x = 0.1 and a center x of
					 // 540 gives 0.1*2000*0.54+540 = 648, the marker's top-left corner.
					 int sX = (int) (mBitmap.getWidth()*xInParent*mCurrentScale) + mEmapViewCenter.x;
					 int sY = (int) (mBitmap.getHeight()*yInParent*mCurrentScale) + mEmapViewCenter.y;
					 
					 addChannelView(sX, sY, channelId, xInParent, yInParent, BINDRES);
				}
			}
    	} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				dismissDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

    }
    /**
     * count(*) always yields one row, so the result is true exactly when at least one channels row
     * has this id.
     */
    private boolean checkChannelId(int id){
    	boolean back = false;
    	StringBuilder sbSql = new StringBuilder();
    	sbSql.append("SELECT count(*) FROM channels WHERE id = ").append(id);
    	Cursor cursor = mDataBase.rawQuery(sbSql.toString(), null);
    	while(cursor.moveToNext()){
    		if(cursor.getInt(0)>0){
    			back = true;
    		}
    	}
    	cursor.close();
    	return back;
    }
    /**
     * Places a marker icon with its top-left at (startX, startY) and records its start, center and
     * end points plus its fractional offset, so gestures can move it and a zoom reset can
     * recompute it.
     */
    private void addChannelView(int startX, int startY,
    		  int channeId,double xInParent,double yInParent,int res) {
    	
    	ImageView channelView = new ImageView(this);
    	channelView.setPadding(1, 1, 1, 1);
    	channelView.setImageResource(res);
    	
		// Measured from emap_bind_chose rather than res; if that decode fails the size stays zero
		// and is measured again for the next marker.
		if(mChannelViewWidth==0){
			int[] temp =  getIconSize(R.drawable.emap_bind_chose);
			mChannelViewWidth = temp[0];
			mChannelViewHeight= temp[1];
		}
		channelView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finds the tapped marker by view identity in mChannelList and hands its channel
				// id to exit.
				for(int i=0; i<mChannelList.size(); i++){
					if(v==mChannelList.get(i).channelView){
						exit(mChannelList.get(i).channelId);
						break;
					}
				}
			}
		});
	
		// Adding at the current child count puts the marker on top of the map and of earlier
		// markers.
		int lastIndex = mEmapLayout.getChildCount();
		LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				startX, startY);
		// add to emap_showview
		mEmapLayout.addView(channelView, lastIndex, layoutParams);
		EmapChannelElement emapChannelElemnet = new EmapChannelElement();
		emapChannelElemnet.channelView = channelView;
		Point start = new Point(startX, startY);
		Point end = new Point(mChannelViewWidth + startX, mChannelViewHeight
				+ startY);
		Point center = new Point(mChannelViewWidth / 2 + startX,
				mChannelViewHeight / 2 + startY);
		WindowParam channelParam = new WindowParam(xInParent, yInParent, start,
				center, end);
		emapChannelElemnet.channelParam = channelParam;
		emapChannelElemnet.channelId = channeId;
		mChannelList.add(emapChannelElemnet);


    }
    /**
     * Returns {width, height} of the decoded drawable in pixels, or {0, 0} if it cannot be
     * decoded.
     */
    private int[] getIconSize(int res){
    	int [] temp = new int[2];
    	Bitmap bm = BitmapFactory.decodeResource(getResources(), res);
    	if(bm!=null){
    		temp[0] = bm.getWidth();
    		temp[1] = bm.getHeight();
    	}
    	return temp;
    }
    /**
     * Fits the whole image inside pWidth by pHeight with the smaller of the two ratios and centers
     * it. Example: a 2000x1000 image in a 1080x1920 layout gives ratios 0.54 and 1.92, so scale
     * 0.54, a 1080x540 image and a vertical offset of (1920-540)/2 = 690.
     */
    private void makeImgSuitSize(int pWidth,int pHeight){
         float imgh =mEmapView.getDrawable().getIntrinsicHeight();
         float imgw = mEmapView.getDrawable().getIntrinsicWidth();
         // fit the whole image into the parent
         float wscalera = pWidth/imgw;
         float hscalera = pHeight/imgh;
         // Takes the height ratio whenever the width ratio is not strictly smaller.
         if(!(wscalera<hscalera)){
             wscalera = hscalera;
         }
         mScale = wscalera;
         mCurrentScale = mScale;
         float suitw = imgw*mScale;
         float suith = imgh*mScale;
         mEmapViewMatrix = null;
         mEmapViewMatrix = new Matrix();
         // scale, then center in the parent
         mEmapViewMatrix.postScale(mScale, mScale, 0.5f, 0.5f);
         mEmapViewMatrix.postTranslate((pWidth-suitw)/2,(pHeight-suith)/2);

         mEmapView.setImageMatrix(mEmapViewMatrix);
         mEmapView.invalidate();
         mEmapView.requestLayout();
         mEmapLayout.invalidate();
         
         mEmapLayout.requestLayout();
        
         // Uses the laid-out size, not the measured size passed in; InsertEditEmap adds the marker
         // offsets to this point.
         mEmapViewCenter = new Point(mEmapLayout.getWidth()/2,mEmapLayout.getHeight()/2);
     }
     /**
      * Refuses channels listed in mOpendList with a toast and keeps the screen open; otherwise
      * returns the id in extra "id" with RESULT_OK and closes.
      */
     private void exit(int id){
         for(Integer i : mOpendList){
             if(i==id){
                 showToast(R.string.channel_is_open);
                 return;
             }
         }
         Intent i = new Intent();
         i.putExtra("id", id);
         setResult(Activity.RESULT_OK,i);
         mActivity.finish();
     }
     /***
      * touch listen will perform translation and scale operator
      */
     class EmapTouchListener implements OnTouchListener {

         /**
          * mode is DRAG with one pointer down, ZOOM with two or more, and NONE after any pointer
          * lifts; moves in NONE change nothing.
          */
         static final int NONE = 0;

         static final int DRAG = 1;

         static final int ZOOM = 2;

         int mode = NONE;

         /**
          * Position of the first finger when the drag began; move offsets are measured from it,
          * not from the previous move event.
          */
         float startX;
         float startY;
         float desx;
         float desy;
         /**
          * Finger spacing when the pinch began; the zoom ratio is the current spacing divided by
          * this.
          */
         float ZoomStartdis;
         float ZoomEnddis;
         float Zoomscale;
         float midX;
         float midY;

        /**
         * savedMatrix is the image matrix at gesture start; matrix is rebuilt from it on every
         * move, so each move applies the whole gesture offset once instead of piling up.
         */
        private Matrix savedMatrix = new Matrix();
        private Matrix matrix = new Matrix();
         @Override
         public boolean onTouch(View v, MotionEvent event) {
             ImageView view = mEmapView;
             if (view == null) {
                 return true;
             }

             switch (event.getAction() & MotionEvent.ACTION_MASK) {
             case MotionEvent.ACTION_DOWN:
             case MotionEvent.ACTION_POINTER_DOWN:
                 // desx and desy start at zero and are replaced on the next move.
                 desx = 0;
                 desy = 0;
                 // Any pointer going down restarts the gesture: one pointer means drag, more mean
                 // zoom, and the current image matrix becomes the new snapshot.
                 if(event.getPointerCount()<=1){
                     mode = DRAG;
                 }
                 else{
                     mode=ZOOM;
                 }

                 if(mode==DRAG){
                     savedMatrix.set(view.getImageMatrix());
                     matrix.set(savedMatrix);
                     startX = event.getX();
                     startY = event.getY();
                 }
                 else if(mode==ZOOM){
                     ZoomStartdis = spacing(event);
                     midPoint(event);
                     savedMatrix.set(view.getImageMatrix());
                 }
                 break;
             case MotionEvent.ACTION_MOVE:
                 /**
                  * Let emap view and channel view with emapview move together
                  */
                 desx = event.getX()-startX;
                 desy = event.getY()-startY;
                 if(mode==DRAG){
                     matrix.set(savedMatrix);
                     float[] values = new float[9];
                     savedMatrix.getValues(values);
                     // Clamps so the image's left edge never moves right past x = 0 and its right
                     // edge never moves left past the layout width. Example: with MTRANS_X at -100
                     // a drag of +150 is cut to +100; a 2000 px image at scale 0.6 (right edge
                     // 1100) in a 1080 px layout cuts a drag of -50 to 1080-1200+100 = -20.
                     if(desx>=0){
                         desx = desx>-values[Matrix.MTRANS_X]?-values[Matrix.MTRANS_X]:desx;
                         // If the left edge is already at or beyond the layout's left coordinate,
                         // rightward drags are blocked entirely.
                         if(values[Matrix.MTRANS_X]>=mEmapLayout.getLeft()){
                             desx = 0;
                         }
                     }
                     else if(desx<=0){
                         desx = -desx>values[Matrix.MTRANS_X]+mBitmap.getWidth()*values[Matrix.MSCALE_X]-mEmapLayout.getWidth()?
                                 (mEmapLayout.getWidth()-mBitmap.getWidth()*values[Matrix.MSCALE_X]-values[Matrix.MTRANS_X]):desx;
                         if( values[Matrix.MTRANS_X]+mBitmap.getWidth()*values[Matrix.MSCALE_X]<=mEmapLayout.getRight()){
                             desx = 0;
                         }
                     }

                     // Vertical movement follows the same rule. It is blocked when dragging down
                     // with the top edge already at or below the layout's top, or dragging up with
                     // the bottom edge at or above the layout's bottom; otherwise it is clipped to
                     // the remaining overhang.
                     if(values[Matrix.MTRANS_Y]>=mEmapLayout.getTop()&&desy>=0
                             ||(values[Matrix.MTRANS_Y]+mBitmap.getHeight()*values[Matrix.MSCALE_Y])<=mEmapLayout.getBottom()&&desy<=0){
                         desy = 0;
                     }
                     else if(values[Matrix.MTRANS_Y]<=0&&desy>=0){
                         desy = desy>-values[Matrix.MTRANS_Y]?-values[Matrix.MTRANS_Y]:desy;
                     }
                     else if(desy<=0){
                         desy = -desy>values[Matrix.MTRANS_Y]+mBitmap.getHeight()*values[Matrix.MSCALE_Y]-mEmapLayout.getHeight()?
                                 (mEmapLayout.getHeight()-mBitmap.getHeight()*values[Matrix.MSCALE_Y]-values[Matrix.MTRANS_Y]):desy;
                     }
                     matrix.postTranslate(desx, desy);

                     // Markers are placed from their committed start points plus the clamped
                     // offset, so they track the image without drifting across move events.
                     int len = mChannelList.size();
                     int destX ,destY;
                     for(int k=0;k<len;k++){
                         destX = (int) (mChannelList.get(k).channelParam.start.x+desx);
                         destY = (int) (mChannelList.get(k).channelParam.start.y+desy);
                         mChannelList.get(k).channelView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                 mChannelViewWidth, mChannelViewHeight, destX, destY));
                     }

                 }
                 else if(mode==ZOOM){
                     ZoomEnddis = spacing(event);
                     // Ratio to the spacing at pinch start, so 200 px growing to 300 px gives 1.5
                     // however many move events came between.
                     Zoomscale = ZoomEnddis/ZoomStartdis;
                     matrix.set(savedMatrix);

                     matrix.postScale(Zoomscale, Zoomscale,midX,midY);

                     // Taken relative to the fit scale mScale rather than the scale the gesture
                     // started from.
                     mCurrentScale = mScale*Zoomscale;

                     int len = mChannelList.size();
                     int zoomDesX ,zoomDesY;
                     for(int k=0;k<len;k++){
                         // Each marker's top-left corner is scaled about the pinch midpoint while
                         // the icon size stays fixed. Example: start x 300, midpoint 500 and ratio
                         // 2 give (300-500)*2+500 = 100.
                         zoomDesX = (int) ((mChannelList.get(k).channelParam.start.x-midX)*Zoomscale+midX);
                         zoomDesY = (int) ((mChannelList.get(k).channelParam.start.y-midY)*Zoomscale+midY);
                         mChannelList.get(k).channelView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                 mChannelViewWidth, mChannelViewHeight, zoomDesX, zoomDesY));
                     }
                 }
                 view.setImageMatrix(matrix);

                 break;
             case MotionEvent.ACTION_POINTER_UP:
             case MotionEvent.ACTION_UP:
                	// Lifting any finger ends the gesture and commits its result to the stored
                	// marker points and mEmapViewCenter, so the next gesture starts from the
                	// current positions.
                	if(mode==ZOOM){
                		float[] values = new float[9];
                		matrix.getValues(values);
                		// values[0] is the x scale. A pinch that ends below the fit scale snaps
                		// the image back to the fitted matrix and recomputes every marker from its
                		// fractional offset, the same way InsertEditEmap placed it.
                		if(mScale > values[0]){
                			 matrix.set(mEmapViewMatrix);
                			 mEmapViewCenter.x = mEmapLayout.getWidth()/2;
                			 mEmapViewCenter.y = mEmapLayout.getHeight()/2;
	                		 int len = mChannelList.size();
	                         int sX ,sY;
	                         int witdh = mBitmap.getWidth();
	                         int height= mBitmap.getHeight();
	                         for(int k=0;k<len;k++){
	                             sX = (int) ((mChannelList.get(k).channelParam.xInParent)*witdh*mScale)+ mEmapViewCenter.x;
	                             sY = (int) ((mChannelList.get(k).channelParam.yInParent)*height*mScale)+ mEmapViewCenter.y;
	                             mChannelList.get(k).channelParam.start.x = sX;
	                             mChannelList.get(k).channelParam.start.y = sY;
	                             mChannelList.get(k).channelParam.center.x = mChannelViewWidth/2+ sX;
	                             mChannelList.get(k).channelParam.center.y = mChannelViewHeight/2+ sY;
	                             mChannelList.get(k).channelParam.end.x = mChannelViewWidth + sX;
	                             mChannelList.get(k).channelParam.end.y = mChannelViewHeight+ sY;
	                             mChannelList.get(k).channelView.setLayoutParams(new AbsoluteLayout.LayoutParams(
	                                     mChannelViewWidth, mChannelViewHeight, sX, sY));
	                           
	                         }
	                         mCurrentScale = mScale;
                		}
                		else{
	                		// Otherwise the map center and each marker's points are scaled about
	                		// the midpoint with the final ratio, matching where the last move
	                		// already drew the markers.
	                		mEmapViewCenter.x = (int) ((mEmapViewCenter.x-midX)*Zoomscale + midX);
	                		mEmapViewCenter.y = (int) ((mEmapViewCenter.y-midY)*Zoomscale + midY);
	                		
	                		int len = mChannelList.size();
	                        int zoomDesX ,zoomDesY;
	                       
	                        for(int k=0;k<len;k++){
	                            zoomDesX = (int) ((mChannelList.get(k).channelParam.start.x-midX)*Zoomscale+midX);
	                            zoomDesY = (int) ((mChannelList.get(k).channelParam.start.y-midY)*Zoomscale+midY);
	                            
	                            mChannelList.get(k).channelParam.start.x = zoomDesX;
	                            mChannelList.get(k).channelParam.start.y = zoomDesY;
	                            mChannelList.get(k).channelParam.center.x = mChannelViewWidth/2+ zoomDesX;
	                            mChannelList.get(k).channelParam.center.y = mChannelViewHeight/2+ zoomDesY;
	                            mChannelList.get(k).channelParam.end.x = mChannelViewWidth + zoomDesX;
	                            mChannelList.get(k).channelParam.end.y = mChannelViewHeight+ zoomDesY;
	                           
	                        }
                		}
                	}
                	 // A drag commits its last clamped offset; a tap without movement commits zero
                	 // because ACTION_DOWN reset desx and desy.
                	 if(mode==DRAG){
                         mEmapViewCenter.x = (int) (mEmapViewCenter.x + desx);
                         mEmapViewCenter.y = (int) (mEmapViewCenter.y + desy);
                         int len = mChannelList.size();
                         for(int k=0;k<len;k++){
                             mChannelList.get(k).channelParam.start.x = (int) (mChannelList.get(k).channelParam.start.x+desx);
                             mChannelList.get(k).channelParam.center.x = (int) (mChannelList.get(k).channelParam.center.x+desx);
                             mChannelList.get(k).channelParam.end.x = (int) (mChannelList.get(k).channelParam.end.x+desx);
                             mChannelList.get(k).channelParam.start.y = (int) (mChannelList.get(k).channelParam.start.y+desy);
                             mChannelList.get(k).channelParam.center.y = (int) (mChannelList.get(k).channelParam.center.y+desy);
                             mChannelList.get(k).channelParam.end.y = (int) (mChannelList.get(k).channelParam.end.y+desy);
                        }
                     }
                    mode = NONE;
                   
                     view.setImageMatrix(matrix);
                
                     break;

             }
             return true;
         }
         /**
          * Distance between the first two pointers; called only in ZOOM mode, which is entered
          * only when more than one pointer is down.
          */
         private float spacing(MotionEvent event) {
             float x = event.getX(0) - event.getX(1);
             float y = event.getY(0) - event.getY(1);
             return FloatMath.sqrt(x * x + y * y);
         }

         /**
          * Stores the midpoint of the first two pointers in midX and midY as the zoom pivot, fixed
          * for the whole pinch.
          */
         private void midPoint(MotionEvent event) {
             midX = event.getX(0) + event.getX(1);
             midY = event.getY(0) + event.getY(1);
             midX/=2;
             midY/=2;
         }
     }

     /**
      * clear resources
      */
     private void clearBitmap() {
    	 
    	// Takes marker and map views off the layout, drops the map view's image, then recycles the
    	// bitmap. Scale, center, icon size and marker list are reset to their starting values.
    	if (mEmapLayout != null) {
			mEmapLayout.removeAllViews();
			
        }
 		if (mEmapView != null) {
 			mEmapView.setImageResource(0);
 			mEmapView.setImageBitmap(null);
 			mEmapView = null;
         }
 		if (mBitmap != null) {
 			mBitmap.recycle();
 			mBitmap = null;
 		}
 		
        
        mEmapViewMatrix = null;

        mScale = 0;
        mCurrentScale = 0;
        mEmapViewCenter = null;
        mChannelViewWidth = 0;
        mChannelViewHeight = 0;
        if (mChannelList != null) {
			mChannelList.clear();
		}
        System.gc();
    }

}
