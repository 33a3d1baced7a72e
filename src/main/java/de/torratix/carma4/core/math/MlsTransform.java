/*
 * Turns a measured response to a 16-bit maximum-length sequence (65535 samples) into an impulse
 * response with a fast Hadamard transform. buildIndices must run first: it turns the 0/1 sequence
 * into a forward permutation that scatters samples into Hadamard order and an inverse permutation
 * that gathers the result. hadamardTransform scatters, runs 16 butterfly stages over 65536
 * entries, gathers and scales by 1/65536. The input must hold at least 65535 samples, because the
 * butterflies touch indices up to 65535.
 */
package de.torratix.carma4.core.math;

public final class MlsTransform
{

    private int      inverseIndex[];
    private int      forwardIndex[];

    private final static int N_BITS = 16;
    
    
	public final double[] hadamardTransform(double yin[]) {
	    
        int n=1<<N_BITS;

        double yout[]=new double[yin.length+1];

        int yoff[]=forwardIndex;
	    yout[0]=0.0;
        // Sample k goes to the index equal to the 16-bit sequence word ending at position k.
        for (int k=0;k<Math.min(yin.length,yoff.length);k++) {
            yout[yoff[k]]=yin[k];
        }
	    
	    
	    // The block size h halves on each of the 16 stages, and each stage replaces every pair
	    // with its sum and difference.
	    int h=n;

	    // fast Walsh-Hadamard butterflies
	    for (int l=0;l<N_BITS;l++) {
	        int h2=h>>1;
	        for (int i=0;i<h2;i++) {
	        	for (int j=i;j<n;j+=h) 
	        	{
	        		double z;
                    int k=j+h2;
                    z=yout[j]+yout[k];
                    yout[k]=yout[j]-yout[k];
                    yout[j]=z;
	            }
	        }
	        h=h>>1;
	    }

	    // reorder through the inverse index and scale by 1/n
	    yoff=inverseIndex;
	    // A copy is needed because the gather reads permuted positions that the loop may already
	    // have overwritten.
	    double ysrc[]=yout.clone();
	    
	    for (int k=0;k<n-1;k++) {
	        yout[k] = ysrc[yoff[k]] * (1.0/n);
	    }
	    
	    yout[n-1]=0.0;
	    
	    return yout;
	    
	}
	
    public final void buildIndices(int seq[])
    {
    	int iseq[]=seq;
        int n=1<<N_BITS;
        int pe[]=new int[N_BITS];
        int p[]=new int[n-1];
        int inverse_idx[]=new int[n-1];
        int pmseq[]=new int[n-1];
        // positions where the sequence window equals a single set bit
        for (int i=0;i<n-1;i++) {
	        p[i]=0;
	        for (int j=0;j<N_BITS;j++) {
	            // Builds the 16-bit word with seq[i] as the highest bit and the earlier entries
	            // after it, wrapping modulo 65535. Entries are used as bits, so they are expected
	            // to be 0 or 1.
	            p[i]+=iseq[(n-1+i -j)%(n-1)]<<(N_BITS -1 -j);
	        }
	        for(int j=0;j<N_BITS;j++){
	        	// Records where the word equals the single bit 2^j, which is used by the inverse
	        	// index below.
	        	if(p[i]==1<<j)
	        	{
	        		pe[j]=i;
	        	}
	        }	        
	    }

	    for (int i=0;i<n-1;i++) {
	        inverse_idx[i]=0;
	        for (int j=0;j<N_BITS;j++) {
	            // The inverse index for i collects, as bit j, the sequence value at pe[j] - i,
	            // wrapped modulo 65535.
	            inverse_idx[i]=inverse_idx[i]+iseq[(n-1+pe[j]-i)%(n-1)]*(1<<j);
	        }
	    }
    
	    this.inverseIndex=inverse_idx;
    	
	    int seqf[]=seq;
        for (int i=0;i<n-1;i++) {
            pmseq[i]=0;
	        for (int j=0;j<N_BITS;j++) {
	            // Same window word as p, stored as the forward scatter index.
	            pmseq[i]+=seqf[(n-1+i -j)%(n-1)]*(1<<(N_BITS -1 -j));
	        }
        }
		this.forwardIndex=pmseq;
    }
}
