package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LivePreviewActivity extends Activity implements IViewListener,IAV_NetWorkListener,IAV_PlayerEventListener,ConnectStatusListener {
    
	 private TextView mGroupText;
	 private ProgressDialog mProgressDialog = null;
	 
	 private Window_module[] mWindows = new Window_module[4];
	 
	 private ArrayList<HashMap<Integer[], String[]>> mGroupList = new ArrayList<HashMap<Integer[],String[]>>(); 
	 private ArrayList<String> mGroupNames = new ArrayList<String>();
	 private boolean mIsFullScreen = false;
	 private boolean mIsChoose = false;
	 
	 private boolean mIsFling = false;
	 private int mCurrentChooseId = 0;
	 private int mPTZStep = 5;
	 
	 private long mStartFlingTime = 0;
	 private long mEndFlingTime = 0;
	 
	 private int mGroupCurrentId = 0;

	//双击事件监听内部类
	private class mDoubleTapListener implements GestureDetector.OnDoubleTapListener{  
		
        @Override  
        public boolean onSingleTapConfirmed(MotionEvent e) {  
        	// A single tap on an empty chosen window opens the device list, but only when
        	// mIsChoose is set.
        	if (LivePreviewActivity.this.mWindows[LivePreviewActivity.this.mCurrentChooseId].player == null) {
				if (LivePreviewActivity.this.mIsChoose) {
					LivePreviewActivity.this.openDeviceList();
				}
			}
            return false;  
        }
  
        @Override  
        public boolean onDoubleTap(MotionEvent e) {
    		
    		// Leaving full screen shows all four windows again and turns rendering back on only
    		// for windows with a player.
    		if (LivePreviewActivity.this.mIsFullScreen) {
				LivePreviewActivity.this.mIsFullScreen = false;
				for (int i = 0; i < 4; i++) {
					LivePreviewActivity.this.mWindows[i].surfaceRoot.setVisibility(View.VISIBLE);
		 			LivePreviewActivity.this.mWindows[i].surfaceBack.setVisibility(View.VISIBLE);
					LivePreviewActivity.this.mWindows[i].surfaceView.setVisibility(View.VISIBLE);
					LivePreviewActivity.this.resertSurfaceViewSize(i);

					if(LivePreviewActivity.this.mWindows[i].player == null){
						continue;
					}
                  
						LivePreviewActivity.this.mWindows[i].surfaceView
					.enableRender(true);
				}

			} else {
				LivePreviewActivity.this.mIsFullScreen = true;
				// Entering full screen hides every window except the chosen one and stops
				// rendering on the hidden ones that play, so only one stream is drawn.
				for (int i = 0; i < 4; i++) {
					if (i == LivePreviewActivity.this.mCurrentChooseId) {
						continue;
					}
					
					if(LivePreviewActivity.this.mWindows[i].player != null){
    				LivePreviewActivity.this.mWindows[i].surfaceView
    						.enableRender(false);
					}
				LivePreviewActivity.this.mWindows[i].surfaceRoot
						.setVisibility(View.GONE);
				LivePreviewActivity.this.mWindows[i].surfaceBack
						.setVisibility(View.GONE);
				LivePreviewActivity.this.mWindows[i].surfaceView
						.setVisibility(View.GONE);
				}
				LivePreviewActivity.this.resertSurfaceViewSize(mCurrentChooseId);
			}
			
			return false;
        }  
  
        @Override  
        public boolean onDoubleTapEvent(MotionEvent e) {  
            return false;  
        }  
    } 
	
	
	private class mGestureListener implements GestureDetector.OnGestureListener{  
		private int mType = 0;
   
        public mGestureListener(int type){
        	this.mType = type; 
        }
		
		public boolean onDown(MotionEvent e) { 
            return false;  
        }  
      
        public boolean onSingleTapUp(MotionEvent ev) {  
            return false;  
        }  
          
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,  
                float distanceY) {  
   
            return false;  
        }  
      
        public void onLongPress(MotionEvent e) {  
        }  
      
		public void onShowPress(MotionEvent e) {
		}
		
		@Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  

            	// PTZ flings only apply in full screen, when the chosen window is playing, and
            	// only for the listener created with type 102; every other case falls through to
            	// group paging.
            	if (LivePreviewActivity.this.mIsFullScreen && LivePreviewActivity.this.mWindows[LivePreviewActivity.this.mCurrentChooseId].player != null && this.mType == 102) {     	    	   	 

    	    	   	 mEndFlingTime = System.currentTimeMillis();
    	    	   	 // 距上次操作不足600ms时忽略此次滑动
    	    	   	 if (mEndFlingTime - mStartFlingTime < 600) {
    	    	    	mStartFlingTime = System.currentTimeMillis();	
    	    	   	 } else {  
    	    	   		 
    	    	   		mStartFlingTime = System.currentTimeMillis(); 
    	    	   		
                    // 发送云台消息
                    	    	   	
                		 AV_IN_PTZ pInParam = new AV_IN_PTZ();
                 
                         pInParam.nChannelID = LivePreviewActivity.this.mWindows[LivePreviewActivity.this.mCurrentChooseId].num;
                         pInParam.nParam1 = 0;
                         pInParam.nParam2 = mPTZStep;
                         pInParam.nParam3 = 0;
                         pInParam.bStop   = false;
                         AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
    	    	   		
                         if((e1.getX() - e2.getX()) > 40 && (Math.abs(velocityX)>100) && Math.abs(e1.getY() - e2.getY())<70){	             
                             Log.d("fling", "left");
                         	showFlingIcon(2);
                             pInParam.nType = 3;
                         }
                         else if((e2.getX() - e1.getX()) > 40 && (Math.abs(velocityX)>100) && Math.abs(e1.getY() - e2.getY())<70){
                             Log.d("fling", "right");
                         	showFlingIcon(3);
                             pInParam.nType = 2;
                         }
                         else if((e1.getY() - e2.getY()) > 40 && (Math.abs(velocityY)>100) && Math.abs(e1.getX() - e2.getX())<70){
                             Log.d("fling", "up");
                         	showFlingIcon(0);
                             pInParam.nType = 1;
                         }
                         else if((e2.getY() - e1.getY()) > 40 && (Math.abs(velocityY)>100) && Math.abs(e1.getX() - e2.getX())<70){
                             Log.d("fling", "down");
                         	showFlingIcon(1);
                             pInParam.nType = 0;
                         } 
                         else if((e1.getX() - e2.getX()) > 40 && (Math.abs(velocityX)>100) && (e1.getY() - e2.getY()) > 40 && (Math.abs(velocityY)>100)){
                             Log.d("fling", "left-up");
                         	showFlingIcon(4);
                         	pInParam.nParam1 = mPTZStep;
                             pInParam.nType = 35;
                         }
                         else if((e2.getX() - e1.getX()) > 40 && (Math.abs(velocityX)>100) && (e1.getY() - e2.getY()) > 40 && (Math.abs(velocityY)>100)){
                             Log.d("fling", "Right-up");
                         	showFlingIcon(5);
                         	pInParam.nParam1 = mPTZStep;
                             pInParam.nType = 34;
                         }
                         else if((e1.getX() - e2.getX()) > 40 && (Math.abs(velocityX)>100) && (e2.getY() - e1.getY()) > 40 && (Math.abs(velocityY)>100)){
                             Log.d("fling", "left-down");
                         	showFlingIcon(6);
                         	pInParam.nParam1 = mPTZStep;
                             pInParam.nType = 33;
                         }
                         else if((e2.getX() - e1.getX()) > 40 && (Math.abs(velocityX)>100) && (e2.getY() - e1.getY()) > 40 && (Math.abs(velocityY)>100)){
                             Log.d("fling", "Right-down");
                         	showFlingIcon(7);
                         	pInParam.nParam1 = mPTZStep;
                             pInParam.nType = 32;
                         }
                        
                         AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
                         	                             
                         // in and pInParam are the same object, so setting bStop on the next line
                         // also changes what the delayed runnable sends; the stop command repeats
                         // the same type and step with bStop true.
                         final AV_IN_PTZ in = pInParam;
                         
                         pInParam.bStop = true;
                         
                         // A move is sent as a start command followed 200 ms later by a stop
                         // command, so each fling nudges the camera for a fixed short time instead
                         // of leaving it moving.
                         mHandler.postDelayed(new Runnable() {   
              	           @Override  
              	           public void run() {
              		         AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
              		         // mCurrentChooseId is read when the runnable runs, not when it was
              		         // posted, so a selection change within those 200 ms sends the stop to
              		         // the newly chosen window's device.
              		         AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, in, pOutParam);
              	           }
              		        }, 200);
                         
    	    	   	}
    	    	}else{   
    	    		if ((e1.getX() - e2.getX()) > 40&&(Math.abs(velocityX)>100)) {
    	    			// Only the listener created with type 118 pages between groups.
    	    			if(mType == 118){
    	    	       	 		   
   	    	       	 		   freshWheel();
   	    	       	 		   
   	    	       	 		    // mIsFling blocks a second page change while the background thread
   	    	       	 		    // is still opening channels; it is cleared only after
   	    	       	 		    // dismissDialog at the end of that thread.
   	    	       	 		    if (!mIsFullScreen && mGroupList != null && mGroupList.size() > 0 && mGroupCurrentId <= (mGroupList.size() - 1) 
   	    	       	 		    		&& mGroupCurrentId >= 0 && !mIsFling){ 

   	    	    	               closeAll();
      		
   	    	    	              mIsFling = true;
   	    	    	              mProgressDialog = ProgressDialog.show(LivePreviewActivity.this, getString(R.string.wait),
   	    	    	  	          	    getString(R.string.opening));  
   	    	    	             mProgressDialog.setCancelable(false);
   	    	    	             
   	    	    	             // A left fling moves to the next group and wraps from the last
   	    	    	             // back to 0; with 3 groups, index 2 goes to 0.
   	    	    	             mGroupCurrentId++; 
   	    	   		
   	    	    	             if((mGroupCurrentId) >= mGroupList.size()){    		
   	    	    		            mGroupCurrentId = 0;
   	    	    	             }
   	    	   		
   	    	                     // Message 120 is removed before being posted again, so only one
   	    	                     // 5000 ms timer is pending however fast the user pages.
   	    	                     mHandler.removeMessages(120); 
   	    	                     mGroupText.setText(mGroupNames.get(mGroupCurrentId));
   	    	                     mHandler.sendEmptyMessageDelayed(120, 5000);
   	    	                    
   	    	                    new Thread(){
   	    	                			                	   	
   	    	                			                	   public void run() {   	    	                			                		   
   	    	                			                		  try {
							                					// The 500 ms pause runs after closeAll and before
							                					// new channels open.
							                					Thread.sleep(500);
						                					} catch (InterruptedException e2) {
							                					e2.printStackTrace();
						                					}
   	    	                			                	   
   	    	                			                	    // mGroupCurrentId is read on this thread after the
   	    	                			                	    // pause, so it is the value at that moment, not at
   	    	                			                	    // the time of the fling.
   	    	                			                	    Iterator iter = mGroupList.get(mGroupCurrentId).entrySet().iterator();

   	    	                			                   	      while (iter.hasNext()) {
   	    	                			                	      Map.Entry entry = (Map.Entry) iter.next();
   	    	                			                	      // Each group key holds at least four channel ids;
   	    	                			                	      // fewer causes an ArrayIndexOutOfBoundsException on
   	    	                			                	      // this thread.
   	    	                			                	      int[] mIds = new int[4];
   	    	                			                	   
   	    	                			                	      for(int i = 0; i < 4; i++){
   	    	                			                	    	  mIds[i] = ((Integer [])entry.getKey())[i];
   	    	                			                	      }

   	    	                			                	      playChannels(mIds, (String[])(entry.getValue()), 0);
   	    	                			                     
   	    	                			                    }
   	    	                			                		
   	    	                			                     dismissDialog();
   	    	                			                     mIsFling = false;
   	    	                			                	   }
   	    	                				                }.start();   	    	    			
   	    	    			       
   	    	    		 }
   	    	       	 		   
    	    		}
    	    		}else if((e2.getX() - e1.getX()) > 40&&(Math.abs(velocityX)>100)){
    	    		      	     
    	    		     if(mType == 118){
    	    		     	   freshWheel();
    	    		    	   if (!mIsFullScreen && mGroupList != null && mGroupList.size() > 0 && (mGroupCurrentId >= 0) 
    	    		    	    		&& (mGroupCurrentId <= mGroupList.size() - 1) && !mIsFling){     
   	    			  
   	    				  closeAll();
      		
   	    	    	             mProgressDialog = ProgressDialog.show(LivePreviewActivity.this, getString(R.string.wait),
   	    	    	  	          	            getString(R.string.opening)); 
   	    	    	              mProgressDialog.setCancelable(false);
   	    	    	              mIsFling = true;
   	    	    	             		
   	    	    	             // A right fling moves to the previous group and wraps from 0 to
   	    	    	             // the last; with 3 groups, index 0 goes to 2.
   	    	    	             mGroupCurrentId--; 
   	    	    			
   	    	    		    	if(mGroupCurrentId < 0){
   	    	    		    		mGroupCurrentId = mGroupList.size() - 1;
   	    	    		    	}
   	    	    			 
   	    	                        mHandler.removeMessages(120); 
   	    	                        mGroupText.setText(mGroupNames.get(mGroupCurrentId));
   	    	                        mHandler.sendEmptyMessageDelayed(120, 5000);
   	    	            	         
   	    	                        new Thread(){
   	    	    	                		 
   	    	    	                    	   public void run() {

   	    	    	                    		 try {
							    					Thread.sleep(500);
						    					} catch (InterruptedException e2) {
							    					e2.printStackTrace();
						    					}
   	    	    	                    		   
   	    	    	                    		   Iterator iter = mGroupList.get(mGroupCurrentId).entrySet().iterator();

   	    	    	                    	      while (iter.hasNext()) {
   	    	    	                    	      Map.Entry entry = (Map.Entry) iter.next();
   	    	    	                    	      int[] mIds = new int[4];
   	    	    	                    	   
   	    	    	                    	      for(int i = 0; i < 4; i++){
   	    	    	                    	    	  mIds[i] = ((Integer [])entry.getKey())[i];
   	    	    	                    	      }

   	    	    	                    	      playChannels(mIds, (String[])entry.getValue(), 0);
   	    	    	                    
   	    	    	                    	      } 
   	    	    	                    		
   	    	    	                    	     dismissDialog();
   	    	    	             	    	 mIsFling = false;			                	    	
   	    	    	                    	   }
					    					
   	    	    			                }.start();
   	    	    			  }
    	    		     }
    	    		}
    	    	}

            return false;  
	    } 
	}
	
	//手势监听类
	private class mGestureDetectorClass extends GestureDetector implements View.OnTouchListener{
		float startLength = 0f;
        float endLength = 0f;
		public mGestureDetectorClass(Context context,
				GestureDetector.OnGestureListener listener) {
			super(context, listener);
		}

		public boolean onTouch(View v, MotionEvent event) { 
			
			boolean flag = false;
			// Single-finger events go to the gesture detector for taps and flings; multi-finger
			// events are handled here as pinch zoom only in full screen with a playing window, and
			// return false.
			if(event.getPointerCount() <= 1){		
				flag = this.onTouchEvent(event);
	        }  else if(mIsFullScreen && LivePreviewActivity.this.mWindows[LivePreviewActivity.this.mCurrentChooseId].player != null){

	        	 // Each multi-finger event resets the fling timer, so a fling just after a pinch
	        	 // falls under the 600 ms rule.
	        	 mStartFlingTime = System.currentTimeMillis();
	              switch (event.getAction() & MotionEvent.ACTION_MASK) { 

	        		case MotionEvent.ACTION_DOWN:
	             	case MotionEvent.ACTION_POINTER_DOWN:
	                    startLength = spacing(event); 
	                    break; 
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_POINTER_UP:
	                	endLength = spacing(event);
	            		
	            	     // Zoom is decided only when a finger lifts, by comparing the spacing at
	            	     // lift with the spacing when the last finger went down.
	            	     if (startLength > 0 && endLength > 0) {
	            	    	              
	                        // Fingers closing by more than 100 pixels sends type 5; spreading by
	                        // more than 150 sends type 4. Changes in between send nothing; for
	                        // example 400 to 320 pixels does nothing.
	                        if (startLength - endLength > 100) {

	                        	Log.d("fling", "small");
	            		        AV_IN_PTZ pInParam = new AV_IN_PTZ();
	            	         
	            		        pInParam.nChannelID = mWindows[mCurrentChooseId].num;
	            		        pInParam.nType = 5;
	            		        pInParam.nParam1 = 0;
	            		        pInParam.nParam2 = mPTZStep;
	            		        pInParam.nParam3 = 0;
	            		        pInParam.bStop   = false;
	            		        AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
	        		         
	            		        showFlingIcon(8);
	            		        
	            		        AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);

	            		        // This runnable builds a fresh request with bStop true, so the
	            		        // start and stop commands never share an object as the fling path
	            		        // does.
	            		        mHandler.postDelayed(new Runnable() {   
	            		           @Override  
	            		           public void run() {
      		                       AV_IN_PTZ pInParam = new AV_IN_PTZ();
            	         
      		                       pInParam.nChannelID = mWindows[mCurrentChooseId].num;
      		                       pInParam.nType = 5;
      		                       pInParam.nParam1 = 0;
      		                       pInParam.nParam2 = mPTZStep;
      		                       pInParam.nParam3 = 0;
      		                       pInParam.bStop   = true;
    		         
      		                       AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
      		                       AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
            		            }
            			        }, 200);  
	            		       } else if (endLength - startLength > 150) {
	            		    	        	    	            	
	            		    	Log.d("fling", "large");
	            		    
    		                AV_IN_PTZ pInParam = new AV_IN_PTZ();
            	         
    		                pInParam.nChannelID = mWindows[mCurrentChooseId].num;
    		                pInParam.nType = 4;
    		                pInParam.nParam1 = 0;
    		                pInParam.nParam2 = mPTZStep;
    		                pInParam.nParam3 = 0;
    		                pInParam.bStop   = false;
    		         
    		                AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
    		                
    		                showFlingIcon(9);

    		                AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
    		         
    		                mHandler.postDelayed(new Runnable() {   
    			                @Override  
    			                public void run() {
	                 
    		        	            AV_IN_PTZ pInParam = new AV_IN_PTZ();
            	         
    		        	            pInParam.nChannelID = mWindows[mCurrentChooseId].num;
    		        	            pInParam.nType = 4;
    		        	            pInParam.nParam1 = 0;
    		        	            pInParam.nParam2 = mPTZStep;
    		        	            pInParam.nParam3 = 0;
    		        	            pInParam.bStop   = true;
    		         
    		        	            AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
    		        	            AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
  		        	
    			                }
    		                }, 200);
    		            }
	                }
	                break;
	           } 
	        }

			return flag;
		}


		/**
		 * This needs at least two pointers; with one pointer getX(1) throws. Callers reach it only
		 * when the pointer count is above one.
		 */
		private float spacing(MotionEvent event) { 
	        float x = event.getX(0) - event.getX(1); 
	        float y = event.getY(0) - event.getY(1); 
	        return FloatMath.sqrt(x * x + y * y); 
	    }

	}
	
}
