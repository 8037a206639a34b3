/*
 * Creates the Protocol object for each server endpoint. setConfig reads HOST, CLIENT_ID and the
 * channel from the manifest meta-data and builds one shared header Param of client details, which
 * getHeader builds lazily on first use. Each factory starts from getPostParam's user_id and client
 * values, adds its own fields and builds its URL from HOST. setConfig must run before the first
 * factory call, because each URL is built from HOST before getHeader gets a chance to configure
 * it.
 */
package com.cyveren.pad.webapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.ImageItem;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Common;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Tools;
import com.cyveren.pad.user.UserInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CyverenWebAPI{
    /**
     * Empty until setConfig runs; every endpoint URL is prefixed with it.
     */
    protected static String HOST = "";
    
    protected static int CLIENT_ID;

    /**
     * Null means setConfig has not run yet; getHeader uses this to configure lazily.
     */
    protected static Param headerParm = null;
    
    
    
    // Host地址和CLIENT_ID通过Manifast的meta-data配置
	public static void setConfig(Context context) throws NullPointerException{
        String umChannel="";
        String macAddress = "";
    	try {			
			// When the manifest has no meta-data, metaData is null and the lookups throw
			// NullPointerException, which is rethrown with a message; a missing HOST or CLIENT_ID
			// key alone gives null or 0 without any error.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			umChannel = bundle.getString("UMENG_CHANNEL");
            HOST = bundle.getString("HOST");
			CLIENT_ID =  bundle.getInt("CLIENT_ID");
			
		} catch (PackageManager.NameNotFoundException e) {
			throw new NullPointerException("Manifast need key: HOST and CLIENT_ID");
		} catch (NullPointerException e) {
			throw new NullPointerException("Manifast need key: HOST and CLIENT_ID");
		}    
    	try {
			// Any failure getting the MAC address is ignored and mac is sent as an empty string.
			macAddress = Common.getMacAddress(context);
		} catch (Exception e) {
			
		}        
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// Dots are stripped, so a versionName of "2.1.3" is sent as "213".
			version = version.replace(".", "");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String imei = Device.getInstance(context).getTelephonyManager().getDeviceId();
		String device = android.os.Build.MODEL;
		// Joins the SDK level and the release name, for example "19,4.4.2".
		String sdk = android.os.Build.VERSION.SDK + "," + android.os.Build.VERSION.RELEASE;
		// A new Param replaces any earlier header, so calling setConfig again refreshes all
		// values.
		headerParm = new Param();
        //通过HearderParam在协议中加入版本号等客户端信息
        headerParm.append("client",CLIENT_ID+"")
                    .append("version",version)
                    .append("device",device)
                    .append("sdk",sdk)
                    .append("imei",imei)
                    .append("channel",umChannel)
                    .append("mac", macAddress);
    }
	
	/**
	 * Returns the shared header, building it on first use; configuration errors from setConfig
	 * propagate to the caller.
	 */
	public static Param getHeader(Context context) {
		if(headerParm != null){
			return headerParm;
		}else{
			setConfig(context);
			return headerParm;
		}
	}
    
    protected static Param getPostParam(Context context) {
    	
        // A fresh Param on each call, so factories can append to it without affecting other
        // requests.
        Param param=new Param();
        param.append("user_id", UserInfo.getInstance(context).userid);  
        param.append("client", CLIENT_ID+"");
        return param;
    }
    
	public static Protocol getExchangeApkBean(Context context,int start, int count) {
		Param param =  getPostParam(context);
		// Paging is encoded in the path, e.g. start 0 and count 20 give HOST +
		// "/pad/exchangeAPK/0/20".
		String url = HOST + "/pad/exchangeAPK/"+start+"/"+count;
		// Every factory here passes isCache true and cache level 0.
		return new CyverenProtocol(context,url,param,getHeader(context),true,0);
	}

	public static Protocol getLogin(Context context,String email,String password, String userid) {
		Param param = getPostParam(context).append("email", email)
    			.append("password",password)
    			.append("user_id", userid);
		String url = HOST + "/user/signin";
		return new CyverenProtocol(context, url,param,getHeader(context),true,0);
	}
	
	public static Protocol getUserRegist(Context context,String email,String password,String nickname,int gender){
		Param param = getPostParam(context).append("email", email)
			.append("password",password)
			.append("nick",nickname)
			.append("gender", gender+"");
		String url = HOST + "/user/signup";
		return new CyverenProtocol(context, url,param,getHeader(context),true,0);
	}

	public static Protocol getCommitFeedBack(Context context,String email, String feedBack, String userid) {
		Param param = getPostParam(context).append("email", email)
    			.append("comment",feedBack)
    			.append("client", CLIENT_ID+"");
		String url = HOST + "/user/addFeedback";
		return new CyverenProtocol(context, url,param,getHeader(context),true,0);
	}

	public static Protocol editUserInfo(Context context,final String bitmapPath,String nick, int gender, int provinceID, int cityID) {
		List<FormFile> files = new ArrayList<FormFile>();
		// A null or empty path sends the request with no file part.
		if(bitmapPath != null && bitmapPath.length() > 0){
			DataInputStream dis= null;
			try {
		    	File f = new File(bitmapPath);
		    	dis = new DataInputStream(new FileInputStream(f));
		    	// The buffer is sized by available() and filled by one read call; any Exception or
		    	// Error, such as running out of memory on a large file, is printed and the request
		    	// goes on without the photo.
		    	byte[] bytes = new byte[dis.available()];
		    	dis.read(bytes);
				FormFile btphoto = new ImageItem(f.getName(), bytes, "user_photo");
				files.add(btphoto);
			}catch(Exception e){
				e.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
			}finally{
				if(dis != null){
					try {
						dis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		Param param = new Param();
		// This Param uses the key userid; user_id and client are added from getPostParam when the
		// two are merged below.
		param.append("userid", UserInfo.getInstance(context).userid);
        if (!Tools.isEmptyString(nick)) {
            param.append("nick",nick);
        }
        param.append("gender", "" + gender);
        // A value of -1 leaves province_id or city_id out, while gender is always sent and an
        // empty nick is skipped.
        if(provinceID != -1){
        	param.append("province_id", ""+provinceID);
        }
        if(cityID != -1){
        	param.append("city_id", ""+cityID);
        }
		String url = HOST + "/user/uploadUserPhoto";
		// The upload body is multipart; the values are not URL-encoded the way CyverenProtocol
		// encodes them.
		return new CyverenUploadProtocol(context, url, getPostParam(context).append(param), getHeader(context), files, true, 0);
	}
	
    public static Protocol getActive(Context context,
                                     String version,
                                     String device,
                                     String sdk_version,
                                     String imei) {
        Param param = getPostParam(context);
        String macAddress = "";
		try {
			macAddress = Common.getMacAddress(context);
		} catch (Exception e) {
		
		}
        String umChannel="";
		// The channel is re-read from meta-data here, and any lookup failure just leaves it empty
		// instead of throwing as setConfig does.
		try {			
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			umChannel = bundle.getString("UMENG_CHANNEL");
		}catch (NullPointerException e) {
			
		} catch (PackageManager.NameNotFoundException e) {
			
		}
        
        // These client details come from the caller's arguments and go in the body, while the
        // header carries its own copy built by setConfig.
        param.append("client", CLIENT_ID+"");
        param.append("version", version);
        param.append("device", device);
        param.append("sdk", sdk_version);
        param.append("imei", imei);
        param.append("channel", umChannel);
        param.append("mac", macAddress);
        
        String url = HOST + "/pad/active/";
        return new CyverenProtocol(context, url, param, getHeader(context), true, 0);
    }

	public static Protocol checkUpdate(Context context,String version) {
		Param param = getPostParam(context);
		param.append("version", version)
			.append("client", CLIENT_ID+"");
		String url = HOST + "/pad/chkUpgrade/";
		return new CyverenProtocol(context,url,param,getHeader(context),true,0);
	}

	public static Protocol getSystemNotification(Context context) {
		// Posts just the base getPostParam values plus client.
		Param param = getPostParam(context)
				.append("client", CLIENT_ID+"");
				
		String url = HOST + "/app/broadcast/";
		return new CyverenProtocol(context, url, param, getHeader(context), true, 0);
	}
	
	
}
