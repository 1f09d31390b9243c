/*
 * Fetches the OAID through the MSA SDK's asynchronous callback and stores it in the private
 * "BELSANO_MSA" preferences. getOAID reads that stored value back. Until MsaInit has run and its
 * callback has fired with a supported supplier, getOAID returns "". NBHTTP calls getOAID when it
 * builds request parameters.
 */
package com.belsano.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/** 
* @explain
*    功能：msa动态获取oaid
* @method
*    调用MsaInit方法进行初始化。
*
*	 调用getOAID获取已保存的oaid。
*
**/
public class NBMsa {
	
	   /**
	    * 调试用标签
	    */
	   private static final String  TAG = "BELSANO mas";

	   /**
	    * 初始化函数
	    * 在oaidListener#OnSupport中获取oaid值，并保存到SharedPreferences中。
	    * @param context 上下文
	    */
	   protected static void MsaInit(Context context){
	        Log.d(TAG, "调用了MsaInit。");
	        try {
				// One editor is created up front and captured by the callback, which writes
				// through it later.
				final SharedPreferences.Editor editor = context.getSharedPreferences("BELSANO_MSA",Context.MODE_PRIVATE).edit();
	            MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
	                @Override
	                public void OnSupport(boolean isSupported, IdSupplier idSupplier) {
	                    // On unsupported devices nothing is stored, so getOAID keeps returning "".
	                    if (idSupplier == null || !isSupported) {
							Log.d(TAG, "MsaInit：  idSupplier为空或isSupported = " + isSupported + ",此机型可能不支持获取oaid相关参数。");
							return;
						}
	                    editor.putString("oaid",idSupplier.getOAID());
						// commit writes synchronously inside the callback, so a later getOAID call
						// sees the value.
						editor.commit();
						Log.d(TAG, "MsaInit:  获取oaid相关,此机型支持获取。" + idSupplier.getOAID());
	                }
	            });
	        }  catch (Exception e) {
				Log.d(TAG, "获取oaid相关参数时发生异常。");
	        }
	    }
	   
	   /**
	    * 获取oaid
	    * oaidListener#OnSupport中保存的值
	    * @param context 上下文
	    */
	   protected static String getOAID(Context context){
	    	try {
				SharedPreferences sharedPreferences = context.getSharedPreferences("BELSANO_MSA",Context.MODE_PRIVATE);
				// Returns "" before the first successful callback, and also when reading throws.
				return sharedPreferences.getString("oaid","");
			} catch (Exception e) {
	    		Log.d(TAG, "获取oaid时发生异常。");
	    		return "";
			}
	   }

}
