/*
 * Builds a block cipher stream whose per-block transform is BlockCipherCore.processBlock. It uses
 * a round-key array and lookup tables that expandKey fills once from the key in the constructor,
 * which also sets both initialization flags.
 */
package JaldaTix;

/**
 * Block cipher stream with 16-byte blocks, using a 40-word key schedule and
 * 1024-entry lookup tables derived from the key.
 */
class KeyedBlockCipherStream extends BlockCipherStream {
	private int[]  roundKeys = new int[40];
	private int[]  sBoxTables = new int[1024];

    KeyedBlockCipherStream(byte[] key, byte[] iv, int blockSize, int macSize) {
    	super(iv, 16, 16, blockSize, macSize);      
        BlockCipherCore.expandKey(key, roundKeys, sBoxTables);
        this.keyInitialized = true;
		this.initialized = true;
    }

    @Override
    protected void transformBlock() throws Exception {
         BlockCipherCore.processBlock(block, roundKeys, sBoxTables);
    }
}
