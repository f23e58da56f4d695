/*
 * Finds groups of identical files in three passes: list candidate files, hash only files whose
 * size matches another file's, then group by size and hash. getDuplicateFiles runs the passes in
 * order and maps each pass's 0–1 progress onto one shared scale. Once the shared
 * CleanerStation.mustStop flag is set, the search returns an empty set.
 */
package com.bellarix.combocleaner.utils

import com.bellarix.combocleaner.entities.CcFile
import com.bellarix.combocleaner.entities.Duplicate
import com.bellarix.combocleaner.stations.CleanerStation
import java.io.File
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

object DuplicateFilesUtil {
    private fun getAllFiles(
        progressCallBack: (Double) -> Unit
    ): Set<File> {
        val files = FileUtils.getAllFiles()
        val max = files.count().toDouble()
        val final = mutableSetOf<File>()
        files.forEachIndexed { index, file ->
            if (index % 500 == 0) progressCallBack(index.div(max))
            // Keeps only visible, writable regular files over 1028 bytes that are not in a folder
            // whose path contains ".thumbnails".
            if (file.isFile && !file.isHidden && file.parentFile?.path?.contains(".thumbnails") == false && file.canWrite() && file.length() > 1028) final.add(file)
        }
        return final
    }

    private fun getFilesWithHash(files: Set<File>, progressCallBack: (Double) -> Unit): Set<CcFile> {
        val hashFiles = mutableSetOf<CcFile>()
        // Only files that share their size with another file can be duplicates
        files.groupBy { it.length() }.filter { it.value.count() > 1 }.forEach { group ->
            group.value.forEach {
                val hashFile = CcFile()
                hashFile.path = it.toString()
                hashFile.bytes = it.length()
                hashFile.title = it.name
                hashFile.file = it
                hashFiles.add(hashFile)
            }
        }
        // The floor of 1 keeps the division finite when no file shares its size.
        val max = hashFiles.count().toDouble().coerceAtLeast(1.0)
        // While the hashing jobs run, this reports once a second the share of files that already
        // have a hash; it is cancelled after they all finish.
        val timer = Timer("DuplicateFilesUtil_progressTimer", false)
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                progressCallBack(hashFiles.count { it.hash.isNotBlank() }.div(max))
            }
        }, 0, 1000)
        runBlocking {
            hashFiles.map { file ->
                async {
                    // "-" marks an unhashed file, whether a stop was requested or no file or
                    // checksum was available; such files are dropped below.
                    if (CleanerStation.mustStop) file.hash = "-"
                    else file.hash = (file.file?.let { HashUtils.getCheckSumFromFile(it) } ?: "-")
                }
            }.awaitAll()
        }
        timer.cancel()
        if (CleanerStation.mustStop) return setOf()
        while (hashFiles.any { it.hash.isBlank() }) {
            Thread.sleep(1000)
            progressCallBack(hashFiles.count { it.hash.isNotBlank() }.div(max))
        }
        val finalFiles = hashFiles.filter { it.hash != "-" }.toSet()
        return finalFiles
    }

    private fun updateDuplicates(files: Set<CcFile>): Set<Duplicate> {
        val duplicates = mutableSetOf<Duplicate>()
        // Files must match in size and then in hash, and only groups of two or more are kept.
        files.groupBy { file -> file.bytes }.map { it.value }.filter { it.count() > 1 }.map { it.groupBy { it.hash } }.map { it.values }.map { it.filter { it.count() > 1 } }.map { it.map { it.toList() } }.flatten().forEach { lst ->
            lst.forEach { it.modificationDate = File(it.path).lastModified() }
            val duplicate = Duplicate()
            // Sorting by last-modified time puts the oldest copy first; it becomes the main file
            // and is left unselected.
            duplicate.duplicates.addAll(lst.sortedBy { it.modificationDate })
            duplicate.mainFile = duplicate.duplicates.first()
            duplicate.mainFile.selected = false
            duplicates.add(duplicate)
        }
        return duplicates
    }

    fun getDuplicateFiles(progressCallBack: (Double) -> Unit): Set<Duplicate> {
        val allFiles = getAllFiles { p1 -> progressCallBack(p1.times(0.3)) }
        // Listing fills 0–0.3 of overall progress and hashing fills 0.3–0.95, so hashing at 0.5
        // reports 0.625.
        val hashes = getFilesWithHash(allFiles) { p2 -> progressCallBack(p2.times(0.65).plus(0.3)) }
        val finalSet = updateDuplicates(hashes)
        return finalSet
    }
}
