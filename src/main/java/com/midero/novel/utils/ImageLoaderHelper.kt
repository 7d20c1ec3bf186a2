package com.midero.novel.utils

import android.net.Uri
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.postprocessors.BlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File

/**
 * Loads covers, avatars and banners into Fresco views. A null url clears the view, so a
 * recycled item does not keep the last image.
 */
object ImageLoaderHelper {

    // BlurPostProcessor accepts 1 to 25.
    private const val BLUR_RADIUS = 20

    /**
     * A null view is ignored; a null url still reaches setImageURI, which clears the view.
     */
    fun load(view: SimpleDraweeView?, url: String?) {
        view?.setImageURI(url)
    }

    /**
     * Loads the image blurred, for the header background of the detail pages.
     */
    fun loadBlurImage(view: SimpleDraweeView?, url: String?) {
        if (view == null) return
        // Null or empty gets no blurred request and clears the view as load does.
        if (url.isNullOrEmpty()) {
            view.setImageURI(url)
            return
        }
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setPostprocessor(BlurPostProcessor(BLUR_RADIUS, view.context))
                .build()
        // Handing over the old controller lets Fresco reuse it rather than build a fresh one on
        // every bind.
        view.controller = Fresco.newDraweeControllerBuilder()
                .setOldController(view.controller)
                .setImageRequest(request)
                .build()
    }

    /**
     * Loads a local file by its path. The path is evicted first, as a new crop reuses the same
     * file name.
     */
    fun loadLocalImage(view: SimpleDraweeView?, path: String?) {
        if (view == null || path.isNullOrEmpty()) return
        val uri = Uri.fromFile(File(path))
        // Must run before setting the uri, or the cached decode of the old file under the same uri
        // shows again.
        Fresco.getImagePipeline().evictFromCache(uri)
        view.setImageURI(uri, null)
    }

    /**
     * Resumes requests a scrolling list may have paused, so a newly shown page loads its images.
     */
    fun onPageShow() {
        Fresco.getImagePipeline().resume()
    }

    fun clearMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches()
    }
}
