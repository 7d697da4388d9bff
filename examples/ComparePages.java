import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merkletree.MerkleTree;

/** Builds a Merkle tree of each of two files and prints the indexes of their equal pages. */
public class ComparePages {
	public static void main(String[] args) throws Exception {
		// The arguments are the first file, the second file, then the shard size in bytes, which
		// both trees must share.
		int shardSize = Integer.parseInt(args[2]);
		MerkleTree first = MerkleTree.createTree(MessageDigest.getInstance("SHA-256"), shardSize, Files.readAllBytes(Paths.get(args[0])));
		MerkleTree second = MerkleTree.createTree(MessageDigest.getInstance("SHA-256"), shardSize, Files.readAllBytes(Paths.get(args[1])));
		System.out.println(args[0] + ": " + first.getLeafCount() + " leaves, height " + first.getHeight());
		System.out.println(args[1] + ": " + second.getLeafCount() + " leaves, height " + second.getHeight());
		first.prettyPrint();
		// The result is copied into a list so it can be sorted for stable, ascending output.
		List<Integer> equal = new ArrayList<Integer>(first.getEqualPageIndexs(second));
		Collections.sort(equal);
		System.out.println("equal pages: " + equal);
		/* the pool threads are not daemons, so the JVM only exits once it is shut down */
		MerkleTree.executorService.shutdown();
	}
}
