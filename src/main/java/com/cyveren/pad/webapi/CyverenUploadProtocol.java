/*
 * Builds multipart/form-data upload requests on top of UploadPicProtocol, keying the cache the
 * same way as CyverenProtocol. The body holds one text part per signed parameter, then one part
 * per file, then the closing boundary.
 */
package com.cyveren.pad.webapi;

import android.content.Context;

import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.UploadPicProtocol;
import com.cyveren.lib.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;

public class CyverenUploadProtocol extends UploadPicProtocol {

    public CyverenUploadProtocol(Context context, String url, Param param, Param headerParam, List<FormFile> files, boolean isCache, int cacheLevel) {
        super(context, url, param, headerParam, files, isCache, cacheLevel);
    }

    @Override
    public String getCacheKey() {
        Param params = new Param();
        params.append(this.getParam());
        // Uses the same key rule as CyverenProtocol, so a signed value like "sign_ran" never splits
        // the cache.
        params.remove("sign_ran");
        params.remove("code");
        return Tools.MD5encode(this.getUrl() + params.toAscString());
    }

    @Override
    protected byte[] getCallbackPostParam() {

        // The body is assembled in memory; if a write throws IOException, the bytes written up to
        // that point are still returned.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            Param portocolParam = super.getParam();
            // Unlike CyverenProtocol, the Param returned by signParam is the one used for the
            // body.
            portocolParam = ProtocolHelper.signParam(getUrl(), portocolParam);

            List<NameValuePair> paramList = portocolParam.toList();
            for (NameValuePair param : paramList) {
                dos.write(("--" + BOUNDARY + "\r\n" + "Content-Disposition: form-data; name=\"" + param.getName() + "\"\r\n\r\n" + param.getValue()).getBytes());
                dos.write(end.getBytes());
            }
            // 上传文件
            if (files != null) {
                // Each file part carries its form name, filename and Content-Type headers, a blank
                // line, then the raw bytes; with a null files list only the text parts are sent.
                for (FormFile f : files) {
                    dos.write((twoHyphens + BOUNDARY + end + "Content-Disposition: form-data;"
                            + "name=\"" + f.getFormname() + "\";filename=\""
                            + f.getFilname() + "\"" + end + "Content-Type:"
                            + f.getContentType() + end + end).getBytes());
                    dos.write(f.getData(), 0, f.getData().length);
                    dos.write(end.getBytes());
                }
            }
            // The closing delimiter has two trailing hyphens after the boundary, marking the end
            // of the multipart body.
            byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
            dos.write(end_data);
            dos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still works
                // after this.
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return baos.toByteArray();
    }

}
