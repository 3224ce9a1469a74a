/*
 * Converts a ScanDocument to and from an org.json tree with a version stamp of 1, including its
 * pages and each page's OCR word boxes. encode writes every field, and decode reads them back in
 * the same shape. Nullable values are written as JSONObject.NULL and read back with isNull, which
 * also treats a missing key as null. Float coordinates and confidences are widened to double on
 * write and narrowed with toFloat on read.
 */
package com.bravinia.clairscan.data

import org.json.JSONArray
import org.json.JSONObject

object DocumentJson {
    fun encode(document: ScanDocument): JSONObject {
        val root = JSONObject()
        // This stamp must match the check at the start of decode; changing one without the other
        // makes saved documents fail to load.
        root.put("version", 1)
        root.put("id", document.id)
        root.put("title", document.title)
        root.put("createdAtMillis", document.createdAtMillis)
        root.put("updatedAtMillis", document.updatedAtMillis)
        root.put("pages", JSONArray().also { pages ->
            document.pages.forEach { page ->
                pages.put(JSONObject().apply {
                    put("id", page.id)
                    put("imagePath", page.imagePath)
                    // JSONObject.NULL keeps the key present with an explicit null, and decode maps
                    // it back to a Kotlin null.
                    put("originalImagePath", page.originalImagePath ?: JSONObject.NULL)
                    put("imageWidth", page.imageWidth)
                    put("imageHeight", page.imageHeight)
                    put("recognizedText", page.recognizedText)
                    put("editedText", page.editedText ?: JSONObject.NULL)
                    put("words", JSONArray().also { words ->
                        page.words.forEach { word ->
                            words.put(JSONObject().apply {
                                put("text", word.text)
                                // Widening Float to Double is exact, so the toFloat in decode
                                // gives back the original float.
                                put("left", word.left.toDouble())
                                put("top", word.top.toDouble())
                                put("right", word.right.toDouble())
                                put("bottom", word.bottom.toDouble())
                                put("confidence", word.confidence?.toDouble() ?: JSONObject.NULL)
                            })
                        }
                    })
                })
            }
        })
        return root
    }

    fun decode(json: JSONObject): ScanDocument {
        // A missing version makes getInt throw JSONException, and any value other than 1 makes
        // require throw IllegalArgumentException.
        require(json.getInt("version") == 1) { "Unsupported document version" }
        val pages = mutableListOf<ScanPage>()
        val pageArray = json.getJSONArray("pages")
        for (index in 0 until pageArray.length()) {
            val item = pageArray.getJSONObject(index)
            // A page with no words array decodes with an empty word list instead of failing.
            val wordArray = item.optJSONArray("words") ?: JSONArray()
            val words = mutableListOf<OcrWord>()
            for (wordIndex in 0 until wordArray.length()) {
                val word = wordArray.getJSONObject(wordIndex)
                words.add(
                    OcrWord(
                        text = word.getString("text"),
                        left = word.getDouble("left").toFloat(),
                        top = word.getDouble("top").toFloat(),
                        right = word.getDouble("right").toFloat(),
                        bottom = word.getDouble("bottom").toFloat(),
                        confidence = if (word.isNull("confidence")) null else word.getDouble("confidence").toFloat(),
                    )
                )
            }
            pages.add(
                ScanPage(
                    id = item.getString("id"),
                    imagePath = item.getString("imagePath"),
                    originalImagePath = if (item.isNull("originalImagePath")) null else item.getString("originalImagePath"),
                    imageWidth = item.getInt("imageWidth"),
                    imageHeight = item.getInt("imageHeight"),
                    recognizedText = item.optString("recognizedText", ""),
                    editedText = if (item.isNull("editedText")) null else item.getString("editedText"),
                    words = words,
                )
            )
        }
        // The top-level id, title and timestamps are mandatory, and getString or getLong throws
        // JSONException when one is absent.
        return ScanDocument(
            id = json.getString("id"),
            title = json.getString("title"),
            createdAtMillis = json.getLong("createdAtMillis"),
            updatedAtMillis = json.getLong("updatedAtMillis"),
            pages = pages,
        )
    }
}
