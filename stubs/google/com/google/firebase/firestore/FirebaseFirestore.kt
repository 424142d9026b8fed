// Stand-in for Cloud Firestore (not served here): a document is read from the backend's
// `firestore_get` action at the configured base URL, the same documents the app reads through
// PublicConfigApi, and the task's listeners run on the main thread as the real client's do.
package com.google.firebase.firestore

import com.evlatra.app.network.ApiClient
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class FirebaseFirestore private constructor() {
    fun collection(path: String) = CollectionReference(path)

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference(val path: String) {
    fun document(id: String) = DocumentReference(path, id)
}

class DocumentReference(val collection: String, val id: String) {
    fun get(): Task<DocumentSnapshot> {
        val task = Task<DocumentSnapshot>()
        CoroutineScope(Dispatchers.IO).launch {
            val res = ApiClient.get("firestore_get", mapOf("collection" to collection, "id" to id))
            val data = res.optJSONObject("data")
            if (res.optBoolean("success", false)) {
                task.setResult(DocumentSnapshot(id, data))
            } else {
                // Any unsuccessful reply fails the task. Firestore instead succeeds for a missing
                // document, with exists() false.
                task.setException(FirebaseFirestoreException(res.optString("message", "Firestore read failed")))
            }
        }
        return task
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

/** A read document; `get` gives a field's value, or null when it is missing. */
class DocumentSnapshot(val id: String, private val data: JSONObject?) {
    fun get(field: String): Any? = data?.opt(field)?.takeIf { it != JSONObject.NULL }
}
