// The app's native library (System.loadLibrary("hello-jni")): the two methods JNIHelper declares.
#include <jni.h>
#include <algorithm>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

extern "C" {

// Block means of a grey CV_8UC1 frame: the shorter side is cut into ndevs blocks of equal side, so
// the result's size depends only on the frame size and ndevs. Returns a new heap Mat, empty on failure.
JNIEXPORT jlong JNICALL Java_com_drarivan_motiondetector_JNIHelper_calculateMeanImage(
        JNIEnv *, jclass, jlong srcAddr, jint ndevs) {
    cv::Mat *mean = new cv::Mat();
    const cv::Mat *src = reinterpret_cast<cv::Mat *>(srcAddr);
    if (src != nullptr && !src->empty() && src->type() == CV_8UC1 && ndevs > 0) {
        int block = std::max(1, std::min(src->cols, src->rows) / ndevs);
        cv::resize(*src, *mean, cv::Size(std::max(1, src->cols / block), std::max(1, src->rows / block)),
                   0, 0, cv::INTER_AREA);
    }
    return reinterpret_cast<jlong>(mean);
}

// A height x width CV_8UC1 mask, 255 inside the polygon whose corners are normalised x,y pairs, 0 outside.
// Returns 0 when there is no polygon.
JNIEXPORT jlong JNICALL Java_com_drarivan_motiondetector_JNIHelper_calculatePolygonMask(
        JNIEnv *env, jclass, jfloatArray xy, jint width, jint height) {
    jsize n = xy == nullptr ? 0 : env->GetArrayLength(xy) / 2;
    if (n < 3 || width <= 0 || height <= 0) {
        return 0;
    }
    std::vector<jfloat> v(2 * n);
    env->GetFloatArrayRegion(xy, 0, 2 * n, v.data());
    std::vector<cv::Point> corners;
    for (jsize i = 0; i < n; i++) {
        corners.emplace_back(cvRound(v[2 * i] * (width - 1)), cvRound(v[2 * i + 1] * (height - 1)));
    }
    cv::Mat *mask = new cv::Mat(cv::Mat::zeros(height, width, CV_8UC1));
    cv::fillPoly(*mask, std::vector<std::vector<cv::Point>>{corners}, cv::Scalar(255));
    return reinterpret_cast<jlong>(mask);
}

}
