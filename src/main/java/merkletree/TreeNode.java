package merkletree;

import java.io.Serializable;
import java.security.MessageDigest;

/*! \file TreeNode.java
 * \brief Simple implementation of a TreeNode
 */

public class TreeNode implements Serializable{
	
	/* Needed as this class is meant to implement Serializable */
	private static final long serialVersionUID = -7352586471371389337L;
	/* The hash digest hosted by this tree node */
	private final byte[] digest;
	/* Children */
	public TreeNode left;
	public TreeNode right;
	/* Height of the tree starting from this node */
	private int height;
	/** Build node directly from data */
	public TreeNode(MessageDigest md, final byte[] data, int offset, int len){
		// Null or empty data leaves the digest null, and toString then fails on it.
		if(data ==null || data.length == 0) digest = null;
		else {
			try{
				// A failed update is only logged, so digest still takes whatever bytes the digest
				// holds.
				md.update(data, offset, len);
			}catch (Exception e){
				e.printStackTrace();
				System.out.println(data);
				System.out.println(offset);
				System.out.println(len);
			}
			// digest also resets md, so a clone can hash the next shard directly.
			digest = md.digest();
		}
		this.right = null;
		this.left = null;
		height = 0;
	}
	
	/** Build internal node from children nodes */
	public TreeNode(MessageDigest md, TreeNode left, TreeNode right){
		this.left = left;
		this.right = right;
		// A missing left child gives a node of height 0 with a null digest, which isLeaf still
		// treats as internal if right is set.
		if(left == null){
			height = 0;
			digest = null;
		}else{
			// Height follows the left child only; a right child of another height is not taken
			// into account.
			height = left.height + 1;
			// Clears any state left in the shared digest before hashing the children.
			md.reset();
			md.update(left.digest);
			if(right!= null){
				md.update(right.digest);
			}
			
			digest = md.digest();
		}
	}
	
	public int height(){
		return this.height;
	}
	
	public byte[] digest(){
		return this.digest; 
	}
	/** Returns the left subtree, a leaf node OR null if this is a leaf node*/
	public TreeNode leftTree(){
		return this.left;
	}
	/** Returns the right subtree, a leaf node OR null if this is a leaf node*/
	public TreeNode rightTree(){
		return this.right;
	}
	
	public boolean isLeaf(){
		if(this.left == null && this.right == null) return true;
		return false;
	}
	
	
	/**
	 * Each byte is printed as two uppercase hex digits, separated by commas.
	 */
	private String toHexString(byte[] array) {
		StringBuilder str = new StringBuilder();
		str.append("[");
		boolean isFirst = true;
		for(int idx = 0; idx < array.length; idx++) {
			byte b = array[idx];
			if (isFirst)	isFirst = false;
			else			str.append(",");
			int hiVal = (b & 0xF0) >> 4;
			int loVal = b & 0x0F;
			str.append((char) ('0' + (hiVal + (hiVal / 10) * 7)));
			str.append((char) ('0' + (loVal + (loVal / 10) * 7)));
		}
		str.append("]");
		return str.toString();
	}
	
	@Override
	public String toString() {
		return toHexString(digest);
	}

}
