package merkletree;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Merkle tree implementation usable with any standard java {@link MessageDigest}
 */
public class MerkleTree implements Serializable {
	private static final int        EXECS = Runtime.getRuntime().availableProcessors();
	private static final long serialVersionUID = 7077452868881096887L;
	private TreeNode root = null;
	private int leafCount;
	
	/**
	 * Only the factory methods build trees; the root may be null for an empty node array, and
	 * getRootHash and prettyPrint then fail.
	 */
	private MerkleTree(TreeNode root){
		this.root = root;
	}
	/* Shared thread pool used to build the leaf layer of the Merkle tree in parallel */
	public final static ExecutorService executorService = Executors.newFixedThreadPool(EXECS);
	
	/** Uses a parallel algorithm to multi-thread all leaf hash computation, and builds the upper layer of the tree (leafs excluded)
	 * recursively
	 * @param md			the digest used to hash shards and nodes
	 * @param shardSize		the number of bytes per shard
	 * @param data			the data from which the tree is built (can be null)
	 * @return	an instance of MerkleTree
	 */
	public static MerkleTree createTree(final MessageDigest md, final int shardSize, final byte[] data){
		// Null data yields a single leaf whose digest is null, so the leaf count stays 0.
		if(data == null )	return new MerkleTree(new TreeNode(md, null, 0, 0));
		final int leafCount;
		// Rounds up so a trailing partial shard gets its own leaf, e.g. 10 bytes with shardSize 4
		// gives 3 leaves, the last covering 2 bytes.
		if(data.length % shardSize != 0 ) leafCount = (data.length / shardSize) + 1;
		else leafCount = (data.length / shardSize);
		System.out.println("SHARD COUNT : " + leafCount);
		Future<Boolean> tasks[] = new Future[EXECS];
		/* compute how many shards will a thread create */
		final int shardsPerThread = leafCount/tasks.length;
		final TreeNode leafs[] = new TreeNode[leafCount];
		/* fork threads */
		for(int i = 0; i < tasks.length - 1; i++){	
			// Each task owns the index range [start*shardsPerThread, (start+1)*shardsPerThread),
			// so no two tasks write the same slot of leafs.
			final int start = i;
			tasks[i] = executorService.submit(new Callable<Boolean> () {
				@Override
				public Boolean call() throws Exception {
					// MessageDigest is not thread-safe, so every task hashes with its own clone.
					MessageDigest localMD = (MessageDigest) md.clone();
					int end = (start + 1) * shardsPerThread;
					for(int i = start * shardsPerThread; i < end; i++){
						try{
							leafs[i] = new TreeNode(localMD, data, i * shardSize, shardSize);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					return true;
				}
			});
		}
		/* the last task also takes the remaining shards, including a shorter final one */
		tasks[tasks.length - 1] = executorService.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				MessageDigest localMD = (MessageDigest) md.clone();
				// Starts right after the last range given to the other tasks and runs to
				// leafCount, absorbing the division remainder, e.g. 10 leaves on 4 threads gives
				// ranges of 2 and the last task takes 6.
				for(int i = (tasks.length - 1) * shardsPerThread; i < leafCount ; i++){
					int len = shardSize;
					// Trims the final shard to the bytes left so update never reads past the end
					// of data.
					if((i + 1) * shardSize > data.length) len = data.length - i * shardSize;
					leafs[i] = new TreeNode(localMD, data, i * shardSize, len);
				}
				return true;
			}
		});
		/* Join with the worker threads */
		try{
			// get blocks until each task ends, so all leaves are written before the upper levels
			// are built.
			for(int i = 0; i < tasks.length; i++)
				while(! tasks[i].get()); /* Ctxt switch */ 
			
		} catch(InterruptedException e){
			e.printStackTrace();
		} catch(ExecutionException e){
			e.printStackTrace();
		}
		
		// Upper levels are built by the recursive pairing, not the iterative builder.
		MerkleTree ret = createTree(md, leafs); 
		ret.setLeafCount(leafCount);
		return ret;
	}
	
	/** Builds upper layer of tree from leafs iteratively */
	private static MerkleTree createTreeIter(MessageDigest md, TreeNode nodes[]){
		// The stack holds subtrees of strictly growing height from top to bottom; equal heights
		// are merged as soon as they meet.
		Stack<TreeNode> stack = new Stack<TreeNode>();
		for(int i = 0; i < nodes.length; i+=2){
			TreeNode left = nodes[i];
			if(left == null){System.out.println(i); System.out.println(nodes.length); break;}
			TreeNode right = null;
			try{
				// Reading past the array end throws, which leaves right null for an odd final
				// node.
				right = nodes[i + 1];
			}catch(Exception e){}
			TreeNode crt = new TreeNode(md, left, right);
			while(true){
				if(stack.isEmpty()){
					stack.push(crt);
					break;
				}
					// Merges the new node with the top of the stack while both have the same
					// height, like carrying in binary addition.
					left = stack.pop();
				if(left.height() != (crt.height())){
					stack.push(left);
					stack.push(crt);
					break;
				}
				crt = new TreeNode(md, left, crt);
			}
		}
		// Leftover subtrees are joined from the smallest up, padding the shorter one with
		// single-child nodes until the heights match.
		while(stack.size() > 1){
			TreeNode first = stack.pop();
			TreeNode second = stack.pop();
			while(first.height() != second.height()) first = new TreeNode(md, first, null);
			TreeNode crt = new TreeNode(md, second, first);
			stack.push(crt);
		}
		MerkleTree mt =new MerkleTree(stack.pop());
		mt.leafCount = nodes.length;
		return mt;
	}
	
	/** Builds upper layer of tree from leafs recursively */
	private static MerkleTree createTree(MessageDigest md, TreeNode nodes[]){
		if(nodes.length == 0)	return new MerkleTree(null);
		if(nodes.length == 1)	return new MerkleTree(nodes[0]);
		// Each level halves, rounding up: 5 nodes give 3 parents, the last having no right child.
		TreeNode 	intNodes[] = new TreeNode[(nodes.length + 1)/2];
		for(int i = 0; i < nodes.length; i+=2){
			TreeNode left = nodes[i];
			TreeNode right = null;
			try{
				right = nodes[i + 1];
			}catch(Exception e){}
			// An odd last node becomes a parent with only a left child, whose hash covers that
			// child alone.
			intNodes[i/2] = new TreeNode(md, left, right);
		}
		return createTree(md, intNodes);
	}
	
	/** Returns the height of the tree, where 0 is the height of a single leaf node */
	public int getHeight(){
		if(root == null) return 0;
		return root.height();
	}
	/** Returns the Hash value displayed by the root node */
	public byte[] getRootHash(){
		return root.digest();
	}
	
	/** Returns a List of all leafs starting from those created with lefs first to right last  */
	public List<TreeNode> getLeafs(){
		List<TreeNode> ret = new LinkedList<TreeNode>();
		getLeafs(ret, root);
		return ret;
	}
	
	private void getLeafs(List<TreeNode> leafs, TreeNode crt){
		if(crt == null) return ;
		if(crt.isLeaf()) leafs.add(crt);
		else{
			getLeafs(leafs, crt.leftTree());
			getLeafs(leafs, crt.rightTree());
		}
	}
	
	public int getLeafCount(){
		return leafCount;
	}
	
	
	public void setLeafCount(int leafCount){
		this.leafCount = leafCount;
	}
	
	/** Uses recursion to return a set of the indexes of the same pages inside the two trees */
	public HashSet<Integer> getEqualPageIndexs(MerkleTree other){
		HashSet<Integer> pages = new HashSet<Integer>();
	
		if(root == null || other == null || other.root == null) return pages;
		// Equal roots mark every index below the real leaf count as equal.
		if(Arrays.equals(root.digest(), other.root.digest())){
			for(int i = 0; i < (int) Math.pow(2, root.height()); i++){
				if(i < this.leafCount)	pages.add(i);
			}
			return pages;
		}
		
		// Past this point both roots have a left child, but right may be null when the tree came
		// from an odd number of nodes.
		if(root.isLeaf() || other.root.isLeaf())	return pages;
		
		// Indexes in the left half of a full tree of this height are 0 to 2^height/2 - 1, e.g. 0
		// to 3 for height 3.
		if(Arrays.equals(root.left.digest(), other.root.left.digest())){
			/* Add all pages from left subtree */
			for(int i = 0; i < (int) Math.pow(2, root.height())/2; i++){
				if(i < this.leafCount)	pages.add(i);
			}
		}else{
			searchEquals(pages, root.left, other.root.left, 0);
		}
		if(Arrays.equals(root.right.digest(), other.root.right.digest())){
			/* Add all indexes of right subtree */
			for(int i = (int) Math.pow(2, root.height())/2; i < (int) Math.pow(2, root.height()); i++){
				if(i < this.leafCount)	pages.add(i);
			}
			return pages; 
		}else{
			// The right half starts at index 2^height/2.
			searchEquals(pages, root.right, other.root.right, (int)Math.pow(2, root.height())/2);
			return pages;
		}
		
	}
	
	/**
	 * leftMostIdx is the index of the first leaf under one; both nodes are taken to sit at the
	 * same position in trees of the same shape.
	 */
	private void searchEquals(HashSet<Integer> pages, TreeNode one, TreeNode other, int leftMostIdx){
		if(one.left != null && other.left != null){
			if(Arrays.equals(one.left.digest(), other.left.digest()))
				/* Add all pages from left */
				for(int i = leftMostIdx; i < (int) Math.pow(2, one.height())/2 + leftMostIdx; i++)
					pages.add(i);
			else
				searchEquals(pages, one.left, other.left, leftMostIdx);
		}if(one.isLeaf() || other.isLeaf()){
			if(Arrays.equals(one.digest(), other.digest())){
				pages.add(leftMostIdx);
			}
			return;
		}
		if(one.right != null && other.right != null){
			if(Arrays.equals(one.right.digest(), other.right.digest())){
				/* Add all pages from right */
				for(int i = (int)Math.pow(2, one.height())/2  + leftMostIdx; i < (int) Math.pow(2, one.height()) + leftMostIdx; i++)
					if(i < this.leafCount)	pages.add(i);
				return;
			}
			else{
				searchEquals(pages, one.right, other.right, (int)Math.pow(2, one.height())/2 + leftMostIdx);
			}
		}
	}
	
	private String toHexString(byte[] array){
		StringBuilder str = new StringBuilder();
		str.append("[");
		boolean isFirst = true;
		for(int idx = 0; idx < array.length; idx++){
			byte b = array[idx];
			if(isFirst)	isFirst = false;
			else	str.append(",");
			int hiVal = (b & 0xF0) >> 4;
			int loVal = b & 0x0F;
			// Adds 7 for nibbles 10 to 15 to skip from '9' to 'A', e.g. 11 becomes 'B'.
			str.append((char) ('0' + (hiVal + (hiVal / 10) * 7)));
			str.append((char) ('0' + (loVal + (loVal / 10) * 7)));
		}
		str.append("]");
		
		return str.toString();
	}
	
	/* Breadth-first traversal grouping nodes by level */
	private List<List<TreeNode>> traverseLevels(TreeNode root) {
		if(root == null) return Collections.emptyList();
		
		List<List<TreeNode>> levels = new LinkedList<List<TreeNode>>();
		Queue<TreeNode> nodes = new LinkedList<TreeNode>();
		nodes.add(root);
		
		while (!nodes.isEmpty()) {
			List<TreeNode> level = new ArrayList<TreeNode>(nodes.size());
			levels.add(level);
			// Iterates a snapshot of the current level so children added to the queue land in the
			// next level.
			for (TreeNode node : new ArrayList<TreeNode>(nodes)) {
				level.add(node);
				
				if (node.left != null)  nodes.add(node.left);
				if (node.right != null) nodes.add(node.right);
				
				// Removes the node just handled from the front of the queue.
				nodes.poll();
			}
		}
		
		return levels;
	}
	
	/** Returns a string representation of the Merkle Tree starting from the root */
	@Override
	public String toString(){
		String ret = "\n";
		List<List<TreeNode>> levels = traverseLevels(root);
		for(List<TreeNode> level : levels){
			ret += level.size() + "\n | \n";
		}
		ret += "\n";
		
		for(List<TreeNode> level : levels){
			for(TreeNode node : level){
				ret += node.height() + " : " + node.toString() + " ";
			}
			ret += "\n";
		}
		return ret;
	}
		
	
	private void prettyPrint(TreeNode node, int indent){
		for (int idx = 0; idx < indent; idx++) System.out.print(" ");
		System.out.println(node);
		
		// Left children shift the indent down and right ones up by half; each child that is
		// there is printed.
		if (node.left != null)	prettyPrint(node.left, indent - (indent / 2));
		if (node.right != null)	prettyPrint(node.right, indent + (indent / 2));
	}
	
	public void prettyPrint() {
		prettyPrint(root, (int)Math.pow(2, root.height()) / 2);
	}
}
