package org.syvarel.hybridx.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 缩放和压缩 <code> BitMap </code> 以减小其大小的实用程序类。
 */
public class BitmapScaler
{
    /**
     * 按一定比例缩小位图并压缩图像。
     *
     * @param map 要缩小和压缩的位图。
     * @param maxSize 最大图像尺寸（宽度或高度）。
     * @param maxLength 压缩后允许的最大字节数。
     * @return 经过转换的 <code> BitMap </code>。
     */
    public static Bitmap scaleAndCompress(Bitmap map, int maxSize, int maxLength) {
        if (map == null) {
            return null;
        }

        Bitmap resultBitMap;

        // scale
        int scaleWidth = 0, scaleHeight = 0;
        boolean doScale = false;
        // 按照图片的大小设置要缩放的大小
        int width = map.getWidth();
        int height = map.getHeight();
        // The longer side is capped at maxSize and the aspect ratio is kept, so 4000x3000 with
        // maxSize 1000 becomes 1000x750. Square images take the width branch.
        if (width >= height && width > maxSize) {
            scaleWidth = maxSize;
            scaleHeight = (height * scaleWidth / width);
            doScale = true;
        } else if(height > width && height > maxSize) {
            scaleHeight = maxSize;
            scaleWidth = (width * scaleHeight / height);
            doScale = true;
        }

        // Integer division can round a very thin side down to 0, e.g. 5000x3 with maxSize 1000
        // gives height 0. In that case the original is kept unscaled.
        if (doScale && scaleWidth > 0 && scaleHeight > 0) {
            // 计算缩放比例
            float scaleWid = (float) scaleWidth / width;
            float scaleHei = (float) scaleHeight / height;

            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.setScale(scaleWid, scaleHei, (float) width / 2, (float) height / 2);

            // 得到新的图片
            resultBitMap = Bitmap.createBitmap(map, 0, 0, width, height, matrix, true);
        } else {
            // doScale is reset here so the caller's bitmap is never recycled below.
            resultBitMap = map;
            doScale = false;
        }

        // compress

        // 首先，将BitMap保存到ByteArrayOutputStream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 压缩位图
        int quality = 100;
        resultBitMap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // 检查压缩后的大小是否超过 maxLength
        while (baos.toByteArray().length > maxLength && quality > 0) {
            // 每次将压缩质量降低 10 后重新压缩
            baos.reset();
            // Quality steps down 100, 90, 80 and so on until the JPEG fits within maxLength, or
            // stops at 0 when even that is larger.
            quality = quality - 10;
            resultBitMap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        // recycle scaled bitmap
        if (doScale && !resultBitMap.isRecycled()) {
            // Only the intermediate scaled copy is recycled. The returned bitmap is decoded afresh
            // from the compressed bytes, so it carries JPEG loss even when no scaling happened.
            resultBitMap.recycle();
        }

        // 读取ByteArrayOutputStream以创建新的BitMap
        return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
    }
}
