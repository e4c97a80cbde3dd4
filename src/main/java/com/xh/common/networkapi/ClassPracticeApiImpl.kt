/*
 * Wraps the practice-homework endpoints as methods on one shared object. Each method first calls
 * checkUserNotEmpty(), then builds a path that holds the current user id from UserManager. It
 * passes that path, with query parameters or a request body, to the inherited getRequest,
 * postRequest or patchRequest. Most methods wrap the caller's listener in an anonymous listener
 * that forwards results, while getTextbookCatalogList passes the listener through unchanged. When
 * the check fails, no request is sent and the caller's listener is never called.
 */
package com.xh.common.networkapi

import com.xh.android.bean.RequestFailBean
import com.xh.common.manager.UserManager
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.common.networkapi.request.TextbookCatalogReq
import com.xh.common.networkapi.response.WorkCatalogResponse
import com.xh.common.networkapi.response.WorkFilterResponse

object ClassPracticeApiImpl : BaseBrushApiImpl() {
    /**
     * 获取作业的过滤类型
     */
    fun getWorkConfig(callback: AbstractOnApiListener<WorkFilterResponse>) {
        // This endpoint takes no query parameters, so an empty map is passed.
        if (checkUserNotEmpty()) {
            getRequest(
                "DA301011",
                "/api/v1/train/users/${UserManager.getInstance().userId}/work/config",
                LinkedHashMap<String, String>(),
                object : AbstractOnApiListener<WorkFilterResponse>() {
                    override fun onSuccess(data: WorkFilterResponse) {
                        // Success reaches the caller through callback.success rather than
                        // onSuccess, and errors go to callback.onError with the same
                        // RequestFailBean.
                        callback.success(data)
                    }

                    override fun onError(bean: RequestFailBean?) {
                        callback.onError(bean)
                    }
                })
        }
    }

    /**
     * 获取作业的目录信息
     */
    fun getCatalogList(
        subjectId: Int,
        grade: Int,
        textBookId: Int,
        callback: AbstractOnApiListener<WorkCatalogResponse>
    ) {
        if (checkUserNotEmpty()) {
            getRequest(
                "DA301011",
                "/api/v1/train/users/${UserManager.getInstance().userId}/work/catalog/list",
                mutableMapOf<String, String>().apply {
                    // mutableMapOf gives a LinkedHashMap, so the parameters keep their insertion
                    // order as decimal strings: subjectId 3, grade 7 and textBookId 12 become
                    // subjectId=3, grade=7, textBookId=12.
                    put("subjectId", subjectId.toString())
                    put("grade", grade.toString())
                    put("textBookId", textBookId.toString())
                },
                object : AbstractOnApiListener<WorkCatalogResponse>() {
                    // The data parameter here is nullable, so a null WorkCatalogResponse is
                    // forwarded to callback.success as it is.
                    override fun onSuccess(data: WorkCatalogResponse?) {
                        callback.success(data)
                    }

                    override fun onError(bean: RequestFailBean?) {
                        callback.onError(bean)
                    }
                })
        }
    }

    /**
     * 根据用户普通加作业的筛选条件获取目录章节信息
     */
    fun <T> getTextbookCatalogList(
        subjectId: Int,
        grade: Int,
        textBookVersion: Int,
        callback: AbstractOnApiListener<T>
    ) {
        // The caller's listener goes straight to getRequest, so the caller picks T and gets
        // results without the forwarding wrapper the other methods use.
        if (checkUserNotEmpty()) {
            getRequest(
                "DA301011",
                "/api/v1/book/catalog/studentId/${UserManager.getInstance().userId}",
                mutableMapOf<String, String>().apply {
                    // This has the same three-parameter shape as getCatalogList, but the third key
                    // is textBookVersion, and the path uses the studentId route instead of the
                    // train/users route.
                    put("subjectId", subjectId.toString())
                    put("grade", grade.toString())
                    put("textBookVersion", textBookVersion.toString())
                },
                callback
            )
        }
    }

    /**
     * 作业取消目录关联试题
     */
    fun cancelTextbookCatalogWithQuestion(
        requestParams: TextbookCatalogReq,
        callback: AbstractOnApiListener<String>,
        isBlend: Boolean? = false
    ) {
        if (checkUserNotEmpty()) {
            val userId = UserManager.getInstance().userId
            // Only isBlend == true selects the /blend path; false and null both use the plain
            // path, and the default is false. requestParams is sent as the body with POST.
            postRequest("DA301011", if (isBlend == true) {
                "/api/v1/book/catalog/studentId/${userId}/blend"
            } else {
                "/api/v1/book/catalog/studentId/${userId}"
            }, requestParams, object : AbstractOnApiListener<String>() {
                override fun onSuccess(data: String?) {
                    callback.success(data)
                }

                override fun onError(bean: RequestFailBean?) {
                    callback.onError(bean)
                }
            })
        }
    }

    /**
     * 为作业的指定目录关联试题
     */
    fun addTextbookCatalogWithQuestion(
        requestParams: TextbookCatalogReq,
        callback: AbstractOnApiListener<String>,
        isBlend: Boolean? = false
    ) {
        if (checkUserNotEmpty()) {
            val userId = UserManager.getInstance().userId
            // This differs from cancelTextbookCatalogWithQuestion only in using PATCH instead of
            // POST on the same two paths, with the same rule that only true picks /blend.
            patchRequest(
                "DA301011",
                if (isBlend == true) {
                    "/api/v1/book/catalog/studentId/${userId}/blend"
                } else {
                    "/api/v1/book/catalog/studentId/${userId}"
                },
                requestParams,
                object : AbstractOnApiListener<String>() {
                    override fun onSuccess(data: String?) {
                        callback.success(data)
                    }

                    override fun onError(bean: RequestFailBean?) {
                        callback.onError(bean)
                    }
                })
        }
    }
}
