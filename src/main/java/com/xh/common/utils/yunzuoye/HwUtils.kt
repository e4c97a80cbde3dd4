/*
 * Loads a handwriting data file as UTF-8 text and turns it into a map of IDataPack records keyed
 * by student work id, question id, area value and empty index. read checks the path, readFile
 * loads the whole file, and the first character picks parseMap for a JSON object or parseList for
 * a JSON array of objects. Both parsers decode through the shared Gson instance and re-key each
 * record with key(), so the file's own map keys are dropped. A blank path, a missing or unreadable
 * file, an empty top-level object or array, or text starting with neither brace nor bracket yields
 * null.
 */
@file:JvmName("HwUtilsKt")

package com.xh.common.utils.yunzuoye

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileInputStream

/**
 * Parses handwriting data files into [IDataPack] records.
 */
object HwUtils {
    /**
     * Joins the four parts with underscores, and null parts appear as the text "null": work "w1",
     * question "q2", a null hwArea and index 0 give "w1_q2_null_0".
     */
    fun getKey(stuWorkId: String?, questionId: String?, hwArea: HwArea?, emptyIndex: Int?): String = "${stuWorkId}_${questionId}_${hwArea?.value}_$emptyIndex"
    /** Reads a handwriting file and parses its records; the file holds either a JSON object or a JSON array */
    fun read(path:String?):Map<String, IDataPack>? {
        if (path.isNullOrBlank()) return null
        val str = readFile(File(path))?:return null
        // Only the first character is checked, so text with leading whitespace or a byte-order
        // mark falls to the null branch.
        return if (str.startsWith("{")){
            parseMap(str)
        }else if (str.startsWith("[")){
            parseList(str)
        }else
            null
    }

    private fun readFile(file: File):String? {
        if (!file.exists()){
            println("\u8bfb\u53d6\u7684\u6587\u4ef6\u4e0d\u5b58\u5728")
            return null
        }
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            return String(buffer, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The stream is closed on both the success and exception paths; after a caught
            // exception the method returns null.
            inputStream?.close()
        }
        return null
    }

    private fun parseMap(str: String): Map<String, IDataPack>? {
        val map:Map<String, DataPackBean>? = gson.fromJson(str,object : TypeToken<Map<String, DataPackBean>>() {}.type)
        if (map==null || map.isEmpty()) return null
        val ret = LinkedHashMap<String, IDataPack>()
        // Records whose computed keys match overwrite earlier ones, while LinkedHashMap keeps the
        // first-insertion order.
        map.values.forEach {
            ret[it.key()] = it
        }
        return ret
    }

    private fun parseList(str: String): Map<String, IDataPack>? {
        val list:List<Map<String, DataPackBean>?>? = gson.fromJson(str, object : TypeToken<List<Map<String, DataPackBean>?>>() {}.type)
        if (list==null || list.isEmpty()) return null
        val ret = LinkedHashMap<String,IDataPack>()
        for (l in list){
            // Each array element is serialized back to JSON and decoded again as a map of
            // DataPackBean; a null element round-trips to null and is skipped.
            val s = gson.toJson(l)
            val map:Map<String, DataPackBean>? = gson.fromJson(s, object : TypeToken<Map<String, DataPackBean>>() {}.type)
            if (map == null) continue
            map.entries.forEach {
                val value = it.value
                ret[value.key()] = value
            }
        }
        return ret

    }

    /**
     * Shared by parseMap and parseList; pretty printing and disabled HTML escaping only affect the
     * toJson step in parseList.
     */
    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

}

private const val KEY_SEPARATOR="_"

/** Key that uniquely identifies a record in a handwriting file */
fun IDataPack.key(): String = HwUtils.getKey(stuWorkId, questionId, hwArea, emptyIndex)
