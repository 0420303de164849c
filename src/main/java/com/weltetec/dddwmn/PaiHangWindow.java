/*
 * Builds a full-width ranking popup from R.layout.paihang_list, with the app label as its title
 * and an empty vertical list in the scroll view that callers fill through getListView. The share
 * button screenshots the popup to share.jpg on external storage and passes it to
 * SysApiManager.sendWxReqImage with the rank from SysApiManager.mNumber. The chat button opens the
 * app wall. Lifting a finger outside the list dismisses the popup.
 */
package com.weltetec.dddwmn;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

public class PaiHangWindow extends PopupWindow {

    /**
     * Created once in the constructor and added to the scroll view, so getListView returns the
     * same container on every call.
     */
    private LinearLayout mListView;
    
    public PaiHangWindow(Activity context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.paihang_list, null);
        
        ScrollView scroll = (ScrollView)convertView.findViewById(R.id.paihang_scroll);
        
        setContentView(convertView);
        
        TextView title = (TextView)convertView.findViewById(R.id.gameTitle);
        
        PackageManager pm = null;
        ApplicationInfo appInfo = null;
        try {
			pm =context.getApplicationContext()     
			        .getPackageManager();
			appInfo = pm 
			          .getApplicationInfo( context.getPackageName(), 0); 
		} catch (NameNotFoundException e) {
		}     
		String appName = (String)pm.getApplicationLabel( appInfo);     
        title.setText(appName);
        
        mListView = new LinearLayout(context);
        // The 0xbb alpha makes the dark list background partly see-through; the popup background
        // below uses the same alpha with a lighter grey.
        mListView.setBackgroundColor(0xbb222222);
        mListView.setOrientation(LinearLayout.VERTICAL);
        
        
        scroll.addView(mListView);
        
        setWidth(LayoutParams.FILL_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popwin_anim_style);
        
        
        // A non-null background, together with setFocusable, is what lets a PopupWindow close on
        // Back or on a touch outside it.
        ColorDrawable dw = new ColorDrawable(0xbb555555);
        setBackgroundDrawable(dw);
        
        Button share = (Button)convertView.findViewById(R.id.share);
        share.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The path is fixed, so each share overwrites the previous screenshot.
				String path = Environment.getExternalStorageDirectory()+File.separator+"share.jpg";	

		        File f = new File(path);
		        //截图
				ScreenShot.shoot(getContentView(), f);
				
				//分享
				SysApiManager.sendWxReqImage(path, "我是全世界第" + SysApiManager.mNumber + "名，你能打败我吗？");
			}
        	
        });
        
        Button chat = (Button)convertView.findViewById(R.id.chat);
        chat.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SysApiManager.showAppWall(true);
			}
        });
        // Tapping outside the list closes the window
        scroll.setOnTouchListener(new OnTouchListener(){  
            public boolean onTouch(View v, MotionEvent event) {  
            	// Edges of the list within the scroll view, compared with the touch point in the
            	// scroll view's own coordinates.
            	int ot = mListView.getTop();
                int ob = mListView.getBottom();
                int ol = mListView.getLeft();
                int or = mListView.getRight();
                
                int y=(int)event.getY();  
                int x=(int)event.getX();  
                // Only the finger lift counts, so a drag that starts outside the list still
                // scrolls. Returning true consumes that touch, while false leaves normal scrolling
                // to the scroll view.
                if(event.getAction()==MotionEvent.ACTION_UP && (y<ot || y>ob || x<ol || x>or)){  
                	hideMe();
                    return true;  
                }  
                return false;  
            }

        });
    }
    
    public LinearLayout getListView(){
    	return mListView;
    }
    
    /**
     * Gives the outside-touch listener and outside callers one shared way to close the popup.
     */
    public void hideMe(){
    	dismiss();
    }
}
