/*
 * Verifies a queued list of assets against expected SHA-1 hashes on a background thread and
 * reports each result to native code. appendFile adds entries to the shared static list, then
 * doCheck runs the task. For each asset the stream comes from the downloaded copy or, failing
 * that, the bundled asset. Its hex digest is compared, and the result goes through publishProgress
 * to the UI thread and then to the GL thread. When the task finishes, both statics are cleared so
 * a new batch can be queued.
 */
package com.rendatix.sg;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AssetsChecker extends AsyncTask<Void, AssetInfo, Integer>{
    /**
     * An AsyncTask instance can be executed only once, so this is recreated after each run when
     * onPostExecute clears it.
     */
    private static AssetsChecker sJob=null;
    public static List<AssetInfo> sAssetsList=null;
    
    private static void appendFile(String modName,String fileName, int fileSize, String fileHash,boolean isGZip)
    {
    	if( sJob==null )
    	{
    		sJob=new AssetsChecker();
    	}
    	if(sAssetsList==null)
    	{
    		sAssetsList=new ArrayList<AssetInfo>();
    	}
    	sAssetsList.add(new AssetInfo(modName, fileName, fileSize, fileHash,isGZip));
    }
    
    /**
     * Adding 0x100 forces three hex digits and substring(1) drops the leading one, giving two
     * zero-padded digits per byte: 0x0a becomes 266, then "10a", then "0a".
     */
    private static String byteArrayToHexString(byte[] b) {
	    String result = "";
	    for (int i=0; i < b.length; i++) { 
	      result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 ); 
	    }
	    return result;
    }
    
    // prefers the downloaded copy in the resource dir, falls back to the bundled asset
    private InputStream createAssetStream(AssetInfo asset) {
    	AssetManager assetManager = Cocos2dxActivity.getContext().getAssets();
    	InputStream istr = null;
        try {
        	String realPath=Device.getResourceSaveDir() + asset.fileName;
			istr = new FileInputStream(realPath);
    	} catch (Exception e) {
    		try {
    			// Drops the first character of fileName, which the first attempt joins directly
    			// onto the save directory.
    			istr = assetManager.open(asset.fileName.substring(1));
    		} catch (FileNotFoundException ex) {
    			return null;
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
    	}
        return istr;
    }
    
    public static void doCheck()
    {
    	if( sJob==null )
    	{
    		sJob=new AssetsChecker();
    	}
        sJob.execute();
    }

    
    /**
     * Anything short of a fully read stream whose digest matches counts as changed: a missing
     * file, a read error and a hash mismatch all return true.
     */
    private boolean isAssetChange(AssetInfo asset) {
    	InputStream istr = createAssetStream(asset);
        if( istr!=null )
        {
	    	try {
	    		MessageDigest fdigest = MessageDigest.getInstance("sha1");
				byte[] buffer = new byte[2048];
	            int len;
	            while( (len = istr.read(buffer))>0 ) {
	            	fdigest.update(buffer,0,len);
	            }
		    	istr.close();
		    	String fhash=byteArrayToHexString(fdigest.digest());
		    	if( !fhash.equals(asset.fileHash) )
		    	{
		    		return true;
		    	}
	    	} catch (Exception e) {
	    		return true;
	    	}
        }
        else
        {
        	return true;
        }
        return false;
    }
    
    public static native void nativeReportResult(String modName,String fileName,boolean isGZip,boolean isChange,int fileSize,int current,int total);
    @Override
    protected Integer doInBackground(Void... arg0) 
    {
    	// 1-based position, so the third asset reports current 3, paired with the list size as
    	// total.
    	int current=0;
    	for( AssetInfo asset : sAssetsList )
    	{
    		current++;
    		asset.current=current;
    		asset.isChange=isAssetChange(asset);
    		if( asset.isChange )
    		{
    			Log.d("sg","need download"+asset.fileName);
    		}
    		publishProgress(asset);
    	}
    	return null;
    }
    @Override
    protected void onPostExecute( Integer result)
    {
    	sAssetsList=null;
    	sJob=null;
    }
    @Override
    protected void onProgressUpdate(AssetInfo... progress) 
    {
    	final AssetInfo asset=progress[0];
    	Cocos2dxActivity activity=(Cocos2dxActivity)Cocos2dxActivity.getContext();
    	// Captured here because the runnable runs later on the GL thread.
    	final int total=sAssetsList.size();
    	
    	
    	activity.runOnGLThread(new Runnable(){
			@Override
			public void run()
			{
				nativeReportResult(asset.modName,asset.fileName,asset.isGZip,asset.isChange,asset.fileSize,asset.current,total);
			}
    	});	
    }
}
