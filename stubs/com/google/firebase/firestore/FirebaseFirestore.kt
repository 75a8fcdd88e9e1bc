/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which the package registry
 * does not serve. Only the members this app calls. It is an in-process document store: a document
 * written through it is read back by getString/getBoolean/getLong, and every snapshot listener on
 * that document (or its collection) is called at once with the current state and again after each
 * write, on the writing thread, until remove(). Nothing is kept across process restarts.
 */
package com.google.firebase.firestore

class FirebaseFirestore private constructor() {
    /** collection path -> document id -> fields */
    private val store = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val docListeners = ArrayList<Pair<String, (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit>>()
    private val collectionListeners = ArrayList<Pair<String, (QuerySnapshot?, FirebaseFirestoreException?) -> Unit>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    @Synchronized
    internal fun snapshot(collection: String, id: String) = DocumentSnapshot(id, store[collection]?.get(id))

    @Synchronized
    internal fun query(collection: String) =
        QuerySnapshot(store[collection].orEmpty().map { (id, fields) -> DocumentSnapshot(id, fields) })

    internal fun write(collection: String, id: String, fields: Map<String, Any?>?, merge: Boolean) {
        val listeners = synchronized(this) {
            val docs = store.getOrPut(collection) { LinkedHashMap() }
            if (fields == null) docs.remove(id) else docs[id] = if (merge) docs[id].orEmpty() + fields else fields.toMap()
            docListeners.filter { it.first == "$collection/$id" } to collectionListeners.filter { it.first == collection }
        }
        listeners.first.forEach { it.second(snapshot(collection, id), null) }
        listeners.second.forEach { it.second(query(collection), null) }
    }

    internal fun listenToDocument(collection: String, id: String, listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        val entry = "$collection/$id" to listener
        synchronized(this) { docListeners.add(entry) }
        listener(snapshot(collection, id), null)
        return ListenerRegistration { synchronized(this) { docListeners.remove(entry) } }
    }

    internal fun listenToCollection(collection: String, listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        val entry = collection to listener
        synchronized(this) { collectionListeners.add(entry) }
        listener(query(collection), null)
        return ListenerRegistration { synchronized(this) { collectionListeners.remove(entry) } }
    }

    companion object {
        /** Kept in a static field, so tests can drop it to start from a fresh service. */
        private var default: FirebaseFirestore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore = default ?: FirebaseFirestore().also { default = it }
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(db, path, documentPath)

    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit) = db.listenToCollection(path, listener)
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val collection: String, private val id: String) {
    fun set(data: Map<String, Any?>): Task = Task().also { db.write(collection, id, data, merge = false) }

    fun set(data: Map<String, Any?>, options: SetOptions): Task = Task().also { db.write(collection, id, data, options.merge) }

    fun delete(): Task = Task().also { db.write(collection, id, null, merge = false) }

    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit) = db.listenToDocument(collection, id, listener)
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists() = data != null
    fun getString(field: String) = data?.get(field) as? String
    fun getBoolean(field: String) = data?.get(field) as? Boolean
    fun getLong(field: String) = (data?.get(field) as? Number)?.toLong()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}

/** The result of a write; in this store a write is done when the call returns, so it always succeeds. */
class Task internal constructor() {
    fun addOnSuccessListener(listener: (Void?) -> Unit): Task = also { listener(null) }
}

class FirebaseFirestoreException(message: String) : Exception(message)
