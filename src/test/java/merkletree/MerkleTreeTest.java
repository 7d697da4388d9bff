/*
 * Checks MerkleTree built with SHA-256 over 4-byte shards: leaf digests and how parents hash their
 * children, a Java serialization round trip, null and empty input, page-by-page comparison of two
 * trees, and printing. The helpers build every tree the same way, so expected digests can be
 * recomputed independently with sha256 and checked against the tree's accessors. The printing test
 * swaps System.out and restores it in a finally block.
 */
package merkletree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MerkleTreeTest {

	/**
	 * Hashes the parts as one concatenated input, so sha256(a, b) is the digest of a followed by
	 * b, which is how the tests expect a parent to hash its two children.
	 */
	private static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for(byte[] part : parts) md.update(part);
		return md.digest();
	}

	/**
	 * Every test tree uses 4-byte shards, so 10 bytes give shards of 4, 4 and 2 bytes.
	 */
	private static MerkleTree tree(byte[] data) throws Exception {
		return MerkleTree.createTree(MessageDigest.getInstance("SHA-256"), 4, data);
	}

	/**
	 * Byte i holds i, so for the sizes used here every shard has different contents.
	 */
	private static byte[] bytes(int count) {
		byte[] data = new byte[count];
		for(int i = 0; i < count; i++) data[i] = (byte) i;
		return data;
	}

	@Test
	void buildsLeavesInOrderAndRootFromTheirPairs() throws Exception {
		byte[] data = bytes(10);
		MerkleTree tree = tree(data);
		assertEquals(3, tree.getLeafCount());
		assertEquals(2, tree.getHeight());
		byte[] l0 = sha256(Arrays.copyOfRange(data, 0, 4));
		byte[] l1 = sha256(Arrays.copyOfRange(data, 4, 8));
		// The last shard holds only the 2 leftover bytes and is hashed without padding.
		byte[] l2 = sha256(Arrays.copyOfRange(data, 8, 10));
		List<TreeNode> leafs = tree.getLeafs();
		assertEquals(3, leafs.size());
		assertArrayEquals(l0, leafs.get(0).digest());
		assertArrayEquals(l1, leafs.get(1).digest());
		assertArrayEquals(l2, leafs.get(2).digest());
		// With three leaves, the odd leaf l2 is hashed alone to form its parent, which gives
		// height 2.
		assertArrayEquals(sha256(sha256(l0, l1), sha256(l2)), tree.getRootHash());
	}

	@Test
	void storesAndLoadsByJavaSerialization() throws Exception {
		MerkleTree tree = tree(bytes(16));
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(stored)) {
			out.writeObject(tree);
		}
		MerkleTree loaded;
		try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(stored.toByteArray()))) {
			loaded = (MerkleTree) in.readObject();
		}
		assertArrayEquals(tree.getRootHash(), loaded.getRootHash());
		assertEquals(4, loaded.getLeafCount());
		// Comparing the loaded tree with the original matches all 4 pages, so every leaf digest
		// survives the round trip.
		assertEquals(Set.of(0, 1, 2, 3), loaded.getEqualPageIndexs(tree));
	}

	@Test
	void nullAndEmptyDataGiveNoLeaves() throws Exception {
		MerkleTree nullTree = tree(null);
		assertEquals(0, nullTree.getLeafCount());
		assertEquals(0, nullTree.getHeight());
		assertNull(nullTree.getRootHash());
		MerkleTree emptyTree = tree(new byte[0]);
		assertEquals(0, emptyTree.getLeafCount());
		assertTrue(emptyTree.getLeafs().isEmpty());
		// A tree that has pages, compared with an empty one, reports no equal pages.
		assertTrue(tree(bytes(8)).getEqualPageIndexs(emptyTree).isEmpty());
	}

	@Test
	void comparesOnlyPagesBelowTheLeafCount() throws Exception {
		byte[] data = bytes(28);
		MerkleTree tree = tree(data);
		assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6), tree.getEqualPageIndexs(tree(data.clone())));
		byte[] changed = data.clone();
		// Byte 20 is the first byte of page 5 (20 / 4), so only index 5 drops out of the 7 pages
		// of 28 bytes.
		changed[5 * 4] ^= 1;
		assertEquals(Set.of(0, 1, 2, 3, 4, 6), tree.getEqualPageIndexs(tree(changed)));
	}

	@Test
	void printsEveryNodeOfAnOddTree() throws Exception {
		MerkleTree tree = tree("hello world!".getBytes("UTF-8"));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Output is captured in UTF-8, and the original stream is restored in finally so later
		// tests still print normally.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			tree.prettyPrint();
		} finally {
			System.setOut(out);
		}
		String pretty = printed.toString("UTF-8");
		String text = tree.toString();
		List<TreeNode> leafs = tree.getLeafs();
		assertEquals(3, leafs.size());
		for(TreeNode leaf : leafs) {
			assertTrue(pretty.contains(leaf.toString()), "prettyPrint misses " + leaf);
			assertTrue(text.contains(leaf.toString()), "toString misses " + leaf);
		}
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// Rebuilds the expected root by hand: the third leaf gets a null right partner, and that
		// node must hash the same as the tree's own root.
		TreeNode root = new TreeNode(md, new TreeNode(md, leafs.get(0), leafs.get(1)), new TreeNode(md, leafs.get(2), null));
		assertArrayEquals(tree.getRootHash(), root.digest());
		assertTrue(pretty.contains(root.toString()) && text.contains(root.toString()), "the root is missing");
	}
}
