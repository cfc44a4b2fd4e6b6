/*
 * Drives the migration API of CPISDocumentTxn from start to finish on one source volume. It lists
 * a block's documents with paging, schedules each block's documents for a move to a volume on
 * another site, and lists the eligible blocks and documents. It then creates the migration reports
 * and updates document statuses. The fields stat, fetched and total are out-parameters reused by
 * every call, so each assertion on total.value must follow the call it refers to. Scheduling must
 * come before the eligibility queries, which see only what AddEligibleDocumentForMove recorded.
 */
package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISException;
import Jdts.DataObject.*;
import org.junit.jupiter.api.Test;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class MigrationTest extends ISPackTestBase
{
	/**
	 * One fixed timestamp serves as the schedule time and as both report bounds.
	 */
	private static final String WHEN = "2030-01-01 02:00:00";
	private final JPDBInteger stat = new JPDBInteger(), fetched = new JPDBInteger(), total = new JPDBInteger();

	/**
	 * Accepts document entries and fragment entries only. Any other element type fails the cast
	 * with ClassCastException.
	 */
	private static List<Integer> ids(Vector v)
	{
		List<Integer> l = new ArrayList<>();
		for (Object o : v)
			l.add(o instanceof JPDBISDoc ? ((JPDBISDoc) o).m_nDocIndex : ((JPDBFragment) o).m_nId);
		return l;
	}

	private static JPDBInteger block(int id)
	{
		JPDBInteger b = new JPDBInteger();
		b.value = id;
		return b;
	}

	/** Documents of a source block: the whole list, or the page after lastDocId. */
	private Vector docsOf(short site, short vol, int blockId, int batch, int lastDocId) throws JPISException
	{
		Vector v = new Vector();
		// A batch of 0 with lastDocId 0 returns the whole block, as the first assertion in the
		// test shows. A batch of 1 returns one page, and lastDocId picks up after that document.
		CPISDocumentTxn.GetDocListForVolBlock(null, HOST, (short) 0, cab, site, vol, block(blockId), "", batch, "", lastDocId, stat,
				new JPDBInteger(), fetched, total, v);
		return v;
	}

	private Vector eligible(short home, short src, int blockId, short dstSite, short dst) throws JPISException
	{
		Vector v = new Vector();
		// Batch size and paging arguments are fixed at 0, so the whole eligible list of the block
		// is returned.
		CPISDocumentTxn.GetEligibleDocumentsForMove(null, HOST, (short) 0, cab, home, src, block(blockId), dstSite, dst, "", 0, "", 0,
				stat, fetched, total, v);
		return v;
	}

	@Test
	void scheduledMovesAreListedReportedAndMarked() throws Exception
	{
		short home = homeSite(1), far = site(2);
		JPDBShort id = new JPDBShort();
		// Created directly rather than through a helper to get a block size of 1 and replicate
		// type 'A'. The id comes back through the out-parameter id.
		assertEquals(1, server.JPISCreateVolume(cab, home, "Src", (short) 1, "SMS:LABEL1\\Src", 'A', (short) 0, new Vector(), id));
		short src = id.value, dst = volume(far, "Dst", 10);
		// With 1 MB blocks, two 700,000-byte documents add up to more than one block, so a fills
		// block 0 and b starts block 1. The 100-byte c still fits after b in block 1.
		int a = add(src, bytes("a.bin", 700_000)).m_nDocIndex;
		int b = add(src, bytes("b.bin", 700_000)).m_nDocIndex, c = add(src, bytes("c.bin", 100)).m_nDocIndex;

		// Block 0 holds a, block 1 holds b and c; pages follow the document index.
		assertEquals(List.of(b, c), ids(docsOf(home, src, 1, 0, 0)));
		// With a batch of 1 only b comes back, while total still counts both documents of block 1.
		assertEquals(List.of(b), ids(docsOf(home, src, 1, 1, 0)));
		assertEquals(2, total.value);
		// Passing b as lastDocId returns the page after it, which is c alone.
		assertEquals(List.of(c), ids(docsOf(home, src, 1, 1, b)));

		// Each block is scheduled with exactly the document list docsOf reports for that block, so
		// every document belongs to the block it is scheduled under.
		CPISDocumentTxn.AddEligibleDocumentForMove(null, HOST, (short) 0, cab, home, src, block(0), far, dst, docsOf(home, src, 0, 0, 0), "", WHEN, stat);
		CPISDocumentTxn.AddEligibleDocumentForMove(null, HOST, (short) 0, cab, home, src, block(1), far, dst, docsOf(home, src, 1, 0, 0), "", WHEN, stat);
		// a is not in block 1: nothing of that call is scheduled.
		Vector wrong = new Vector(List.of(c, a));
		assertThrows(JPISException.class, () -> CPISDocumentTxn.AddEligibleDocumentForMove(null, HOST, (short) 0, cab, home, src, block(1),
				far, dst, wrong, "", WHEN, stat));

		// Pages hold the ids after lastId; block ids start at 0, so the first page is asked with -1.
		Vector blocks = new Vector();
		// total is checked right after this call because the following eligible call overwrites
		// it.
		CPISDocumentTxn.GetEligibleVolBlockListForMove(null, HOST, (short) 0, cab, home, src, far, dst, "", 0, "", -1, stat, fetched, total, blocks);
		assertEquals(List.of(0, 1), ids(blocks));
		assertEquals(2, total.value);
		// Still b and c only, which confirms the refused call above added nothing to block 1.
		assertEquals(List.of(b, c), ids(eligible(home, src, 1, far, dst)));

		CPISDocumentTxn.CreateMigrationReportForTotalEligibleDocuments(null, HOST, (short) 0, cab, JPISConstants.MIGRATION_REPORT_TYPE,
				home, src, far, dst, "", WHEN, WHEN, 1, stat);
		CPISDocumentTxn.CreateMigrationReportForVolBlockStatus(null, HOST, (short) 0, cab, JPISConstants.MIGRATION_REPORT_TYPE,
				home, src, block(1), far, dst, "", WHEN, WHEN, 1, stat);
		// Block 7 does not exist on the source volume, so the block report is refused with a
		// JPISException.
		assertThrows(JPISException.class, () -> CPISDocumentTxn.CreateMigrationReportForVolBlockStatus(null, HOST, (short) 0, cab,
				JPISConstants.MIGRATION_REPORT_TYPE, home, src, block(7), far, dst, "", WHEN, WHEN, 1, stat));

		// A moved (D) document leaves the pending list; a status other than F or D is refused.
		CPISDocumentTxn.updateMigrationDocStatus(null, HOST, (short) 0, cab, home, src, block(1), b, "D", "", stat);
		assertEquals(List.of(c), ids(eligible(home, src, 1, far, dst)));
		assertThrows(JPISException.class, () -> CPISDocumentTxn.updateMigrationDocStatus(null, HOST, (short) 0, cab, home, src, block(1),
				c, "X", "", stat));
		assertEquals(List.of(c), ids(eligible(home, src, 1, far, dst)));
		// Once a, the only document of block 0, is marked F, block 0 drops out of the eligible
		// block list. F therefore ends a document's pending state just as D does.
		CPISDocumentTxn.updateMigrationDocStatus(null, HOST, (short) 0, cab, home, src, block(0), a, "F", "", stat);
		CPISDocumentTxn.GetEligibleVolBlockListForMove(null, HOST, (short) 0, cab, home, src, far, dst, "", 0, "", -1, stat, fetched, total, blocks);
		assertEquals(List.of(1), ids(blocks));
	}
}
