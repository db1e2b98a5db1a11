/*
 * Extends WorkManager's Data with helpers that store Parcelable and Serializable objects as byte
 * arrays, because Data holds only primitive values and their arrays. getParcelable reverses
 * putParcelable by unmarshalling the bytes and rebuilding the object through the type's static
 * CREATOR field. Each Parcel is recycled in a finally block after use.
 */
package lv.inbox.v2.sync

import android.os.Parcel
import android.os.Parcelable

import androidx.work.Data

import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable

fun Data.Builder.putParcelable(key: String, parcelable: Parcelable): Data.Builder {
    val parcel = Parcel.obtain()
    return try {
        parcelable.writeToParcel(parcel, 0)
        this.putByteArray(key, parcel.marshall())
        return this
    } finally {
        parcel.recycle()
    }
}

fun Data.Builder.putParcelableList(key: String, list: List<Parcelable>): Data.Builder {
    // Each item is stored under the key with its index appended, for example "acct0" and "acct1".
    // The list size itself is not stored.
    list.forEachIndexed { index, it ->
        this.putParcelable("$key$index", it)
    }
    return this
}

fun Data.Builder.putSerializable(key: String, serializable: Serializable): Data.Builder {
    val bao = ByteArrayOutputStream()
    bao.use {
        ObjectOutputStream(bao).use {
            it.writeObject(serializable)
            it.flush()
        }
        this.putByteArray(key, bao.toByteArray())
    }
    return this
}

inline fun <reified T : Parcelable> Data.getParcelable(key: String): T? {
    val parcel = Parcel.obtain()
    return try {
        val byteArray = this.getByteArray(key) ?: return null
        parcel.unmarshall(byteArray, 0, byteArray.size)
        // unmarshall leaves the position at the end, so it is rewound before CREATOR reads.
        parcel.setDataPosition(0)
        val creator = T::class.java.getField("CREATOR").get(null) as Parcelable.Creator<T>
        creator.createFromParcel(parcel)
    } finally {
        parcel.recycle()
    }
}
