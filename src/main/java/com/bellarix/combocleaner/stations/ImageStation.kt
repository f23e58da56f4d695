/*
 * Turns image files into small grayscale OpenCV matrices and scores them. Similarity uses ORB
 * descriptors, blur uses the variance of the Laplacian, and brightness uses the mean of the first
 * channel. getMatForMediaFile prefers a thumbnail and falls back to decoding the file, reading
 * larger files at reduced resolution. The detector and matcher are single shared instances used by
 * every call. Invalid input returns negative sentinels such as -9.9 instead of throwing.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.extensions.getExtension

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDMatch
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.Size
import org.opencv.core.at
import org.opencv.features2d.DescriptorMatcher
import org.opencv.features2d.ORB
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

import kotlin.math.max

object ImageStation {
  /**
   * A match counts as good only when its descriptor distance is at most this value.
   */
  private const val MAX_DISTANCE = 20
  /**
   * compareFeatures needs at least this many good matches to report two images as similar.
   */
  private const val MIN_MATCHES = 3

  /**
   * ORB detector that keeps up to 200 keypoints per image, shared by all genFeature calls.
   */
  private val detector = ORB.create(200)
  private val matcher = DescriptorMatcher.create(4)

  @Suppress("SameParameterValue")
  private fun resizeTo(src: Mat, target: Size, dst: Mat) {
    if (src.size().empty())
      return

    val ar = src.width().toFloat() / src.height()

    val nT = max(target.width, target.height)

    val nS =
      if (ar > 1.0f)
        Size(nT, max(nT / ar, 1.0))
      else Size(max(nT * ar, 1.0), nT)

    Imgproc.resize(src, dst, nS, 0.0, 0.0, Imgproc.INTER_AREA)
  }

  /**
   * A 600,000-byte file is read at quarter size, and files of 250,000 bytes or less use flag 0.
   * Empty files and .heic paths return before decoding and leave dst untouched. If the decoded Mat
   * is empty, resizeTo also leaves dst as it was.
   */
  private fun getMat(path: String, bytes: Long, dst: Mat) {
    // larger files are decoded at a reduced size in grayscale
    val mode = if (bytes > 1000000L)
      Imgcodecs.IMREAD_REDUCED_GRAYSCALE_8
    else if (bytes > 500000)
      Imgcodecs.IMREAD_REDUCED_GRAYSCALE_4
    else if (bytes > 250000)
      Imgcodecs.IMREAD_REDUCED_GRAYSCALE_2
    else 0

    if (bytes == 0L) return

    if (path.getExtension() == "heic") return

    // read image
    val mat = Imgcodecs.imread(path, mode)

    // resize
    resizeTo(mat, Size(200.0, 200.0), dst)

    mat.release()
  }

  /**
   * Compare two opencv features.
   * if features do not match [-9.9] will be returned.
   * if images are similar [2.0]will be returned.
   * if images are not similar [-2.0] will be returned.
   * @return [Double]
   */
  fun compareFeatures(feature1: Mat?, feature2: Mat?): Double {
    if (feature1 == null || feature2 == null) return -9.9

    // do both descriptor matrices have the same number of columns?
    if (feature1.cols() != feature2.cols()) return -9.9

    val matches = MatOfDMatch()

    matcher.match(feature1, feature2, matches)

    val matchArray = matches.toArray()

    // Only the copied array is used after this, so the native buffer is freed early.
    matches.release()

    var matchCount = 0

    var i = 0

    // The scan stops once MIN_MATCHES good matches are found. With distances 5, 30, 12, 20, three
    // are at most 20, so the result is 2.0.
    while (matchCount < MIN_MATCHES && i < matchArray.size) {
      if (matchArray[i].distance <= MAX_DISTANCE.toFloat())
        matchCount++

      i++
    }

    return if (matchCount >= MIN_MATCHES) 2.0 else -2.0
  }

  /**
   * build features with opencv ORB
   * [Mat]
   */
  fun genFeature(src: Mat?): Mat? {
    if (src == null) return null

    if (src.size().empty()) return null

    val out = Mat()
    val mat = Mat()
    val kps = MatOfKeyPoint()

    // An empty mask searches the whole image. Only the descriptors are kept and returned, and the
    // caller owns and must release them.
    detector.detectAndCompute(src, mat, kps, out)

    mat.release()
    kps.release()

    return out
  }

  fun getBlur(m: Mat?): Double {
    if (m == null) return -9.9

    if (m.size().empty()) return -9.9

    val mat = Mat()

    // A 64-bit float output keeps the negative Laplacian responses. Their spread is low for blurry
    // images, so a smaller return value means less sharp.
    Imgproc.Laplacian(m, mat, CvType.CV_64F)

    val mat2 = Mat() // Will hold the converted mat

    Core.convertScaleAbs(mat, mat2)

    val mean = MatOfDouble()
    val std = MatOfDouble()

    Core.meanStdDev(mat, mean, std)

    // Only the first channel's standard deviation is used. It is squared below to give the
    // variance.
    val std1 = std.at<Double>(0, 0)

    val deviation = std1.v

    mat.release()
    mat2.release()
    mean.release()
    std.release()

    // variance of the Laplacian
    return deviation * deviation
  }

  /**
   * The input is shrunk to at most 10 pixels on its longer side before averaging, and the resize
   * guarantees at least one pixel, so the divisor is never zero. Null input returns -9.8 and empty
   * input returns -9.7.
   */
  fun getBrightness(mat: Mat?): Double {
    if (mat == null) return -9.8
    if (mat.size().empty()) return -9.7
    val resizeMat = Mat()

    resizeTo(mat, Size(10.0, 10.0), resizeMat)

    var rMean = 0.0

    for (x in 0 until resizeMat.rows())
      for (y in 0 until resizeMat.cols())
        rMean += resizeMat[x, y][0]

    val brightness = rMean / (resizeMat.rows() * resizeMat.cols())

    resizeMat.release()

    return brightness
  }

  /**
   * Fills dst with a grayscale image. If a thumbnail is returned but fails the checks, the method
   * still returns, so the file is not decoded and dst stays unchanged.
   */
  fun getMatForMediaFile(mediaFile: MediaFile, dst: Mat) {
    // nothing to read for empty files
    if (mediaFile.bytes == 0L) return

    val bmp = mediaFile.getThumbBitMap(200)
    if (bmp != null) {
      // skip thumbnails that are too small or too elongated
      val ar = bmp.width / bmp.height
      val ar2 = bmp.height / bmp.width
      if (bmp.width > 2 && bmp.height > 2 && max(ar, ar2) <= 50) {
        val mat = Mat()
        Utils.bitmapToMat(bmp, mat)
        Imgproc.cvtColor(mat, dst, Imgproc.COLOR_RGB2GRAY)
        mat.release()
        bmp.recycle()
      }
      return
    }
    getMat(mediaFile.path, mediaFile.bytes, dst)
  }
}
