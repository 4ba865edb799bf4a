/*
 * Runs DownloadDataHelper against a real database in a Robolectric app. An empty table reports
 * DownloadService.ID_START_NUM as its last id. Inserted records are found by path, sizes are
 * updated by id, selectAll lists the records, and delete by path removes one.
 */
package com.zendenia.tb1.mate;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadDataHelperTest {

	@Test
	public void storesQueriesAndDeletesRecords() {
		DownloadDataHelper db = new DownloadDataHelper(RuntimeEnvironment.getApplication());
		assertEquals(DownloadService.ID_START_NUM, db.getLastID());

		db.insert(new DownloadData(135001, "a.mp4", "/sd/Video/a.mp4", "url", 0));
		db.insert(new DownloadData(135002, "b.mp4", "/sd/Video/b.mp4", "local", 18));
		db.updateTotalSize(135001, 4096);

		DownloadData a = db.query("/sd/Video/a.mp4");
		assertEquals(135001, a.downloadID);
		assertEquals("a.mp4", a.filename);
		assertEquals(4096, a.totalSize);
		assertEquals("url", a.vid);
		assertNull(db.query("/sd/Video/none.mp4"));
		// The last id follows the highest id inserted.
		assertEquals(135002, db.getLastID());

		List<DownloadData> all = db.selectAll();
		assertEquals(2, all.size());
		// The record inserted second comes first in selectAll.
		assertEquals("/sd/Video/b.mp4", all.get(0).path);
		assertEquals(18, all.get(0).fmt);

		db.delete("/sd/Video/b.mp4");
		assertNull(db.query("/sd/Video/b.mp4"));
		assertEquals(1, db.selectAll().size());
	}
}
