// Stand-in for io.realm.RealmObject of the Realm Java database library.
// This is a stand-in written for this project, not the real library.
package io.realm

/**
 * Base class of every stored model class (`open class X : RealmObject()`).
 *
 * It has no fields on purpose: the app also turns model objects into JSON with Gson (Retrofit,
 * DownloadService extras, saved now-playing state) and the stand-in store itself serializes them
 * with Gson, so nothing from this base class may show up in that JSON.
 */
abstract class RealmObject
