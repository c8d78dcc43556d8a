package org.syvarel.hybridx.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 用于处理图像的实用程序类。
 */
public class ImageUtil
{
    /**
     * 将 <code> BitMap </code> 转换为 base64 编码的 data URI。
     *
     * @param image 要转换的图片。
     * @return 与图片相对应的 base64 编码 data URI；图片为 null 时返回 null。
     */
    public static String toBase64DataUri(Bitmap image) {
        // A null image gives null rather than a data URI.
        if (image == null) return null;

        StringBuffer sb = new StringBuffer();
        //首先把图片转换得到二进制输出流
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        // JPEG at quality 100 still re-encodes the image and drops any alpha channel. NO_WRAP
        // keeps the Base64 payload on one line, as a data URI needs.
        try {
            //压缩图片,100代表不压缩
            image.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

            //清除缓存数据
            outStream.flush();
            //关闭输出流
            outStream.close();
            //生成图片对应的字节数组
            byte[] data = outStream.toByteArray();

            //进行 base64 编码
            sb.append(Base64.encodeToString(data, Base64.NO_WRAP));
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                //清除缓存数据
                outStream.flush();
                //关闭输出流
                outStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If compression throws, the prefix is still returned, with an empty payload.
        return String.format("data:image/jpeg;base64,%s", sb.toString());
    }
}
