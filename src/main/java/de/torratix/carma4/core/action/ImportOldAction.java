/*
 * Imports measurement and equalizer data from serialized files in two older field layouts and
 * converts them into a Measurement and an Eq. The constructor reads the newer layout first and, if
 * anything fails, re-reads the file with the older layout. When amf is set, it turns the recorded
 * signal of each channel into an impulse response and stores it in a fixed 8-slot array. It does
 * this either by spectral deconvolution against a bundled reference wav or by MLS deconvolution.
 * createMeasurement has to run before getChannelNames, because it sets convertedOldMT.
 * getOverplots reads the file again on its own to build EQ-filtered overplots.
 */
package de.torratix.carma4.core.action;

import de.Torratix.carma.core.data.Eq;
import de.Torratix.carma.core.data.EqChannel;
import de.Torratix.carma.core.data.EqPoint;
import de.Torratix.carma.core.data.Measurement;
import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.audio.WavFileReader;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.math.FastFourierTransform;
import de.torratix.carma4.core.math.MlsDeconvolver;
import de.torratix.carma4.core.math.EqualizerFilter;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;

import java.awt.Color;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Results are read through getMeasurement and getEq; meas stays null unless amf was set and the
 * import got past reading the IR data.
 */
public class ImportOldAction implements Serializable
{
	private static final long serialVersionUID = 1L;
	private File file;
	private Measurement meas;
	private Eq eq;
	/**
	 * Preset name stored by selectPresetName; getChannelNames compares it to decide which channels
	 * the file rows hold.
	 */
	private  String convertedOldMT;
	/**
	 * When false, only the EQ data is imported and no measurement or impulse responses are built.
	 */
	boolean amf;
	/**
	 * Number of reference samples placed in a zero-padded FFT buffer of twice this size, and
	 * number of recorded samples fed to the MLS deconvolver.
	 */
	public int refSignalLength = 65536;
		
	/**
	 * Leaves file, meas, eq and convertedOldMT null, so getMeasurement and getEq return null.
	 */
	public ImportOldAction()
	{
		
	}
	public ImportOldAction(File file, boolean amfPresence)
	{
		this.file = file;
		this.amf = amfPresence;
		try
		{
			int sF = 44100;
			double[][] ir = null;
			int channelCombination = 0;
			boolean extReference = false;
			boolean newVersion = false;
			double programVersion = 0.0;
			double[] delay = null;
			long unixTime = this.file.lastModified();
			int version;
			double[][][] eqData;
			ObjectInputStream ois = null;
			try
			{
			    ois = openMeasurementStream(this.file);
			            version = ois.readInt();

			            // The discarded reads keep the stream aligned with the layout; dropping
			            // one would shift every later field and break the casts.
			            ois.readObject();

			            ois.readInt();

			            ois.readDouble();

			            ois.readDouble();

			            ois.readDouble();

			            ois.readInt();
			            ois.readInt();
			            ois.readInt();
			            ois.readInt();

			            ois.readObject();

			            // Indexed [channel][point][field], where field 0 is gain, 1 quality, 2
			            // frequency and 3 type, as applyEqData consumes them.
			            eqData = (double[][][]) ois.readObject();

			            ois.readObject();
			            
			            ois.readObject();
			            
			            if(amf)
			            {
			            	//optional trailing fields, missing in older files
			           
			            	try
			            	{
			            		 ir = (double[][])ois.readObject();
			            		 
			            		  extReference = ois.readBoolean();
			           		      channelCombination = ois.readInt();
			            		  newVersion = ois.readBoolean();
			           		      sF = ois.readInt();
			            	}
			            	catch(IOException e){sF = 44100; extReference = false; newVersion = false;}
			            	
			            	try{
			            	     delay = (double[]) ois.readObject();
			           		     ois.readInt();
			            	}catch(IOException e){}
			            	
			            	try{
			            	     // A missing version counts as 2.0, which selects the MLS path
			            	     // below unless extReference is set.
			            	     programVersion = ois.readDouble();
			            	}catch(IOException e){programVersion = 2.0;}
			            	
			            	ois.close();
			            }	         
			}
			catch(Exception e)
			{
				// Any read or cast failure becomes EmptyStackException, which the outer catch
				// turns into the older-layout read; that catch also covers every exception raised
				// during the processing below.
				throw new EmptyStackException();
			}
			finally
			{
				try {
					if (ois != null)
						ois.close();
				} catch (IOException e1) {

				}
			}
			
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(unixTime);
			
			// The version value acts as a frequency scale, because applyEqData multiplies it into
			// each band frequency.
			applyEqData(eqData, version, sF);
			
			if(amf)
			{
				createMeasurement(sF, extReference, channelCombination, newVersion);
				 
				if (newVersion)
				{
						if (delay != null)
						{
							// Delay values are converted to sample counts. For example, at sF
							// 44100 a value of 2.0 gives (2-1)*44100/340 ≈ 129.7, rounded to 130.
							// Values above 100 or equal to 0 are marked with Integer.MIN_VALUE.
							for (int i = 0; i < delay.length; i++) {
								// Entry 5 is always forced to 2.0 and stored in slot 7, so that
								// channel always gets 130 samples at 44100 Hz.
								if (i == 5) {
									delay[i] = 2.0;
								}
								if (delay[i] > 100 || delay[i] == 0) {
									this.meas.setDelay(Integer.MIN_VALUE,i);
								} else {
									double del = ((delay[i] - 1) * sF) / 340;
									if(i==5)
										this.meas.setDelay((int) Math.rint(del), 6+1);
									else
										this.meas.setDelay((int) Math.rint(del), i);
								}
							}
						}
						// Map delays start as eight zeros.
						this.meas.setMapDelays(new int[8]);
				}
				
				this.meas.getMeasurementInfo().setMeasDate(cal);
			
				this.meas.setFile(file);
				this.meas.setProgramVersion(programVersion);
				
				// Slots belonging to channels that are not in the channel list stay null when
				// passed to setIr.
				double[][] tempIr = new double[8][0];
				
				for (int z = 0; z < tempIr.length; z++) tempIr[z] = null;
				
				String[] nameOfChannels = getChannelNames();
					
				//MLS OR NEW
				
				final WavFileReader reader = new WavFileReader();
				
				byte[] referenceSignalArray;
			
				double[] refSignal = null;
				
			
				// The reference path is taken for versions above 2.0 and for older files with an
				// external reference; only old internal-reference files use the MLS reference.
				boolean oldRefExternal = ((programVersion <= 2.0)?true:false) && extReference;		
			
				if(oldRefExternal || (programVersion > 2.0))
				{
					reader.setSourceUrl(extReference ? "ref_carma2_extern.wav" : "ref_carma2_intern.wav");
					
					  if (!reader.open()) {
				            refSignal = null;
				        } else {
						    referenceSignalArray = reader.readBytes();
						    refSignal = new double[referenceSignalArray.length / 2];
						    if (referenceSignalArray != null) {
						        for (int v = 0; v < refSignal.length; v++) {
						           int j = v<<1;
						            // The bytes are decoded as 16-bit little-endian signed PCM,
						            // with an unsigned low byte and a sign-extended high byte. For
						            // example, 0x34,0x12 gives 4660 and 0xFF,0xFF gives -1.
						            refSignal[v] = (referenceSignalArray[j] & 0xFF)| (referenceSignalArray[j + 1] << 8);
						        }
						    }
				        }
							double[] refSig = new double[2*this.refSignalLength];
				
					        // Only the first 65536 samples are used and the upper half stays zero;
					        // a missing or shorter reference throws here and falls back to the
					        // older layout.
					        System.arraycopy(refSignal, 0,  refSig, 0,  refSignalLength);
					        
							FastFourierTransform fourier = new FastFourierTransform();
							double[][] complexFFTRefSignal = FastFourierTransform.fft(refSig);
							
							for (int i = 0; i < nameOfChannels.length; i++) 
							{
								// i is the row in ir and the position in the channel list, while
								// index is the slot in the 8-slot result.
								int index = Carma4Settings.getChannelIndex(nameOfChannels[i]);	
								
								double[] deconvConst = new double[ir[i].length];	
								
								double[] newWavSig = ir[i];	
								
								double[][] complexRec = new double[131072][2];
								double[][] deconv = new double[131072][2];	
								double[][] complexFFTRefSignalConj = new double[131072][2];
								double[] irOrder = new double[65536];
								double[] cleanedIR = new double[65536];
								double[][] complexFFTRecSignal = FastFourierTransform.fft(newWavSig);	
								//multiply reference and recorded spectra
								for (int k = 0; k < complexFFTRefSignal.length; k++) 
								{
									// This is the complex product (a+bi)(c+di) of the two spectra,
									// scaled by 1/131072.
									deconv[k][0] = ((complexFFTRefSignal[k][0]*complexFFTRecSignal[k][0]-complexFFTRefSignal[k][1]*complexFFTRecSignal[k][1])/(131072.0));
									deconv[k][1] = ((complexFFTRefSignal[k][0]*complexFFTRecSignal[k][1]+complexFFTRefSignal[k][1]*complexFFTRecSignal[k][0])/(131072.0));
								}		
								
								//in-place radix-2 FFT of the product: bit reversal, then butterflies
								int n = deconv.length;
								// For n = 131072 this gives 17 stages. Indices in this routine are
								// 1-based, hence every k-1, j-1, p-1 and q-1.
								int stages = (int) (Math.log(n) / Math.log(2.0) + 0.5);
								int half = n / 2;
								int j = 1;
								// j walks the bit-reversed counterpart of k, and each pair is
								// swapped once, when k < j.
								for (int k = 1; k < n; k++) {
									if (k < j) {
										double re = deconv[k - 1][0];
										double im = deconv[k - 1][1];
										deconv[k - 1][0] = deconv[j - 1][0];
										deconv[k - 1][1] = deconv[j - 1][1];
										deconv[j - 1][0] = re;
										deconv[j - 1][1] = im;
									}
									int m = half;
									while (m < j) {
										j -= m;
										m /= 2;
									}
									j += m;
								}
								for (int stage = 1; stage <= stages; stage++) {
									// span is 2^stage. Each butterfly joins elements halfSpan
									// apart, using a twiddle that starts at 1.
									int span = (int) (Math.exp(stage * Math.log(2.0)) + 0.5);
									int halfSpan = span / 2;
									double wRe = 1.0;
									double wIm = 0.0;
									double cos = Math.cos(Math.PI / halfSpan);
									double sin = Math.sin(Math.PI / halfSpan);
									for (int k = 1; k <= halfSpan; k++) {
										for (int p = k; p <= n; p += span) {
											int q = p + halfSpan;
											double tRe = deconv[q - 1][0] * wRe - wIm * deconv[q - 1][1];
											double tIm = deconv[q - 1][1] * wRe + wIm * deconv[q - 1][0];
											deconv[q - 1][0] = deconv[p - 1][0] - tRe;
											deconv[q - 1][1] = deconv[p - 1][1] - tIm;
											deconv[p - 1][0] = deconv[p - 1][0] + tRe;
											deconv[p - 1][1] = deconv[p - 1][1] + tIm;
										}
										// The twiddle is advanced by rotating it with the
										// precomputed cos and sin, instead of evaluating
										// trigonometry for every k.
										double nextRe = wRe * cos - sin * wIm;
										wIm = cos * wIm + sin * wRe;
										wRe = nextRe;
									}
								}
								
								double max = 0.0;
								
								//locate the impulse peak
								double tempMax = 0.0;
								int delta = 0;
								// delta ends up as the first index holding the largest absolute
								// real value among the first 131000 entries.
								for(int y = 0; y < 131000; y++)
								{
									max = Math.max(max,Math.abs(deconv[y][0]));
									if(max > tempMax)
									{
										tempMax = max;
										delta = y;
									}				
								}	
								// delta is clamped to at least 10.
								if(delta <= 10)
									delta = 10;				

								int startPos = 0;

								//hier wäre dann für den Sub anfang des IRs y-3000, beim rest y-10
								if (i == 5) startPos = 3000; else startPos = 10;

								// The window starts startPos samples before the peak and wraps
								// past the end. For example, with delta 130000, startPos 10 and y
								// 1100, the index 131090 becomes 131090-131071 = 19.
								for (int y = 0; y < irOrder.length; y++) {
										if (delta+y-startPos >= deconv.length - 1) {
											cleanedIR[y] = deconv[delta+y-startPos-(deconv.length - 1)][0] / (32768.0 * 3000);
										} else {
											// Real parts are divided by 32768*3000 = 98,304,000.
											cleanedIR[y] = deconv[delta+y-startPos][0] / (32768.0 * 3000);
										}
								}				
								
								// 65536 samples become 68536 after the 3000 leading zeros are
								// added.
								tempIr[index] = addEarlyDelay(cleanedIR);	
							}						
					}
					else
					{
						reader.setSourceUrl("ref_carma2_mls.wav");
						
						  if (!reader.open()) 
					            refSignal = null;
					        else {
							    referenceSignalArray = reader.readBytes();
							    refSignal = new double[referenceSignalArray.length / 2];
							    if (referenceSignalArray != null) {
							        for (int v = 0; v < refSignal.length; v++) {
							           int j = v<<1;
							            refSignal[v] = (referenceSignalArray[j] & 0xFF)| (referenceSignalArray[j + 1] << 8);
							        }
							    }
					        }
						  
						  int h[] = new int[refSignal.length];
						  
						  for (int v = 0; v < h.length; v++) {
							  // The reference is reduced to a binary sequence: 0 for non-negative
							  // samples, 1 for negative ones.
							  h[v] = ((refSignal[v]/ 32768.0)>=0)?0:1;
						  }
						  MlsDeconvolver mlsD = new MlsDeconvolver();
					
						  mlsD.prepare(h);
						  
						for (int i = 0; i < nameOfChannels.length; i++) 
						{
							int index = Carma4Settings.getChannelIndex(nameOfChannels[i]);
							
							double[] newWavSig = ir[i];
							
							double[] normalizedNewWavSig = new double[this.refSignalLength];
					
							int a = this.refSignalLength;
							
							// Recordings longer than 65536 samples are cut off; shorter ones leave
							// zeros at the end.
							for (int z = 0; z < Math.min(newWavSig.length, a); z++) {
								normalizedNewWavSig[z] = (newWavSig[z]) / 22385;
							}
							
							double[] g = mlsD.deconvolve(normalizedNewWavSig);
							
							double[] cleanedUp = new double[newWavSig.length+6000];
							// g starts at offset 3000 here, and addEarlyDelay adds 3000 more, so
							// it begins at sample 6000 of an array newWavSig.length+9000 long.
							System.arraycopy(g, 0,  cleanedUp, 3000,  g.length);	
							tempIr[index] = addEarlyDelay(cleanedUp);
						}
					}
					
					this.meas.setIr(tempIr);				
			}
		}
		catch(Exception e)
		{
			//fall back to the older file layout
			int sF = 44100;
			// The older layout has no version field and no delay handling.
			double[][][] eqData = null;
			int channelCombination = 0;
			boolean extReference = false;
			double[][] ir = null;
			long unixTime = this.file.lastModified();
			ObjectInputStream ois = null;
			try
			{
				ois = openMeasurementStream(this.file);
				// The older layout order is: boolean, sampling rate, EQ data, int, channel
				// combination, two objects, int, three doubles, four ints, object.
				ois.readBoolean();
				sF = ois.readInt();
				eqData = (double[][][]) ois.readObject();
				ois.readInt();
				channelCombination = ois.readInt();
				ois.readObject();
				ois.readObject();
				ois.readInt();
				ois.readDouble();
				ois.readDouble();
				ois.readDouble();
				ois.readInt();
				ois.readInt();
				ois.readInt();
				ois.readInt();
				ois.readObject();
				if(amf)
				{
					try
					{
						// These values override sF and channelCombination read earlier; an
						// IOException keeps the earlier values.
						ir = (double[][]) ois.readObject();
						extReference = ois.readBoolean();
						channelCombination = ois.readInt();
						sF = ois.readInt();
					}
					catch(IOException e2){}
					// The delay and the fields after it are read only to consume them.
					double[] delay = (double[]) ois.readObject();
					ois.readInt();
					ois.readObject();
					ois.readInt();
				}
			}
			catch(EOFException e1){}
			catch(IOException e1){}
			catch(ClassNotFoundException e1){}
			finally
			{
				try {
					if (ois != null)
						ois.close();
				} catch (IOException e1) {

				}
				// When no IR was read, which is always the case when amf is false, this return
				// leaves eq and meas null and also discards any pending exception.
				if (ir == null) return;
			}
			
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(unixTime);
			
			// Older files are scaled as if their version were 32768.
			applyEqData(eqData, 32768, sF);
			
			if(amf)
			{
				// newVersion is false here, so the preset comes directly from channelCombination.
				createMeasurement(sF, extReference, channelCombination, false);
				
				this.meas.getMeasurementInfo().setMeasDate(cal);
				
				double[][] tempIr = new double[8][0];
				
				for (int z = 0; z < tempIr.length; z++) tempIr[z] = null;
				
				String[] nameOfChannels = getChannelNames();
				
				for (int i = 0; i < nameOfChannels.length; i++)
				{
					int index = Carma4Settings.getChannelIndex(nameOfChannels[i]);
					
					//pad 3000 samples at the end
					double[] padded = new double[ir[i].length + 3000];
					System.arraycopy(ir[i], 0, padded, 0, ir[i].length);
					tempIr[index] = padded;
				}
				
				this.meas.setIr(tempIr);
			}
		}
	
	}
	/**
	 * Expects the IR array as the first object and the EQ data as the third. Any read failure
	 * yields an empty list.
	 */
	public final List getOverplots()
	{
		ObjectInputStream ois = null;
		double[][] ir = null;
		double[][][] eqData = null;
		List overVec = new ArrayList();
		
		try {
			ois = openMeasurementStream(file);
			
			ir =  (double[][]) ois.readObject();
			
			ois.readObject();

			eqData = (double[][][]) ois.readObject();
			
		} catch (ClassNotFoundException e1) {
			} catch (IOException e1) {		
		}finally{
			try {
				if (ois != null)
					ois.close();
			} catch (IOException e) {

			}
		}
		
		if(ir == null) return overVec;
		
		for(int i = 0; i < ir.length; i++)
		{	
			
			double[] a = ir[i];
			
			boolean found = false;			
			// Rows with only zero samples are skipped, so overplot numbers follow the row index
			// and may have gaps.
			for(int k = 0;k<a.length;k++){ if(a[k]!=0){found = true;break;}}
				
			if(!found) continue;
			
			Eq eq = new Eq();
			EqChannel eqChannel = new EqChannel();
			EqPoint[] eqPoint = eqChannel.getEqPoints();
			for (int index = 0; index < eqChannel.getEqPoints().length; index++) {
				eqPoint[index].setEqGain(eqData[i][index][0]);
				// The frequency is scaled by a fixed factor, with no dependence on a file version
				// or sampling rate.
				eqPoint[index].setEqFrequency(eqData[i][index][2]*1.486077097505669);
				eqPoint[index].setEqQuality(eqData[i][index][1]);
				eqPoint[index].setEqType(eqData[i][index][3]);				
			}
			eqChannel.setEqPoints(eqPoint);
			
		
			double[] abc = ir[i];
			
			eqPoint = eqChannel.getEqPoints(); 
			
			int samplingFrequency = 44100;
			double[][] z = null;

			// Biquads for bands with nonzero gain are applied in band order, each one to the
			// output of the previous, at a fixed 44100 Hz.
			for (int j = 0; j < eqPoint.length; j++) {
				if (eqPoint[j].getEqGain() != 0) {
					z = eqPoint[j].getEqCoefficients( samplingFrequency );
					abc = EqualizerFilter.biquadFilter( z, abc );
				}
			}
			
			CarmaOverplot o = new CarmaOverplot(samplingFrequency, abc, Localizer.translate("OVERPLOT") + " " + i, new Color(0, 175, 175));
			
			overVec.add(o);
			
	    }
		
		return overVec;
	}
	/**
	 * As a side effect this sets convertedOldMT through selectPresetName, which getChannelNames
	 * relies on.
	 */
	private void createMeasurement(int sF, boolean extReference, int channelCombination, boolean newVersion)
	{
		String sT = null;
		
		if (extReference)
			sT = "external";
		else
			sT = "internal";
		
		String mt = selectPresetName(channelCombination, newVersion);
		
		this.meas = new Measurement(mt, sT, Integer.toString(sF));
	}
	
	private static ObjectInputStream openMeasurementStream(File source) throws IOException
	{
		return new ObjectInputStream(new FileInputStream(source)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Leading '[' characters count the array dimensions. For example, "[[[D" has 3 and
				// element "D" passes directly, while "[Ljava.lang.String;" is reduced to
				// "java.lang.String".
				String name = desc.getName();
				int dims = 0;
				while (name.startsWith("[", dims)) dims++;
				String element = name.substring(dims);
				if (dims > 0) {
					if (element.length() == 1) return super.resolveClass(desc);
					if (element.startsWith("L") && element.endsWith(";"))
						element = element.substring(1, element.length() - 1);
				}
				// Only names under java. and the two de.*torratix. prefixes resolve; anything else
				// throws InvalidClassException and fails the read.
				if (!(element.startsWith("java.") || element.startsWith("de.Torratix.") || element.startsWith("de.torratix.")))
					throw new InvalidClassException(name, "class not permitted in measurement file");
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Returns a new array with 3000 leading zeros followed by ir, so its length is ir.length+3000.
	 */
	private static double[] addEarlyDelay(double[] ir){
		double[] cleanedUp = new double[ir.length + 3000];
		System.arraycopy(ir, 0,  cleanedUp, 3000,  ir.length);
		return cleanedUp;
	}

	private void applyEqData(double[][][] eqData, int version, int sF) {
		// As an example, with version 32768 and sF 44100, simScale = 65536/44100 ≈ 1.486 and scale
		// ≈ 1.486*48000/44100 ≈ 1.618.
		double simScale = ((double)version*2.0)/sF;
						
		eq = new Eq();
		
		EqChannel[] eqC = eq.getEqChannels();
		
		double scale = simScale*(48000.0 / sF);
		
		for (int channel = 0; channel < 6; channel++) {
			int i;
			
			// File channels 0 to 4 map to the same Eq channels, and file channel 5 maps to Eq
			// channel 7. Channels 5 and 6 keep their defaults.
			if(channel == 5) i = 7;
			else i = channel;	
		
				EqPoint[] eP = eqC[i].getEqPoints();			
				for (int index = 0; index < eqC[i].getEqPoints().length; index++) {
					eP[index].setEqGain(eqData[channel][index][0]);
					eP[index].setEqFrequency(eqData[channel][index][2] * scale);
					eP[index].setEqQuality(eqData[channel][index][1]);
					eP[index].setEqType(eqData[channel][index][3]);
				}
				eqC[i].setEqPoints(eP);
		}
		eq.setEqChannels(eqC);
	}
	
	private String selectPresetName(int channelCombination, boolean newVersion)
	{
		String mestype = "";
		
		// Newer files always use preset 4, whatever channelCombination says; older ones index the
		// preset table with it.
		if(newVersion)
		{
			mestype = Carma4Defaults.channelNames[4];
		}
		else
		{
			mestype = Carma4Defaults.channelNames[channelCombination];
		}
		
		convertedOldMT = mestype;
		
		return mestype;
	}
		
	private String[] getChannelNames(){
		String[] nameOfChannels = new String[2];
		nameOfChannels[0] = "L";
		nameOfChannels[1] = "R";
		
		// Names are matched against the preset table. An unmatched name keeps the default L, R
		// list. The list order is the row order of the ir array in the file.
		if(convertedOldMT.equals(Carma4Defaults.channelNames[0]))
		{

		}
		else if(convertedOldMT.equals(Carma4Defaults.channelNames[1]))
		{
			nameOfChannels = new String[1];
			nameOfChannels[0] = "L";
		}
		else if(convertedOldMT.equals(Carma4Defaults.channelNames[2]))
		{
			nameOfChannels = new String[1];
			nameOfChannels[0] = "R";
		}
		else if(convertedOldMT.equals(Carma4Defaults.channelNames[3]))
		{
			nameOfChannels = new String[1];
			nameOfChannels[0] = "SUB";
		}
		else if(convertedOldMT.equals(Carma4Defaults.channelNames[4]))
		{
			nameOfChannels = new String[6];
			nameOfChannels[0] = "L";
			nameOfChannels[1] = "C";
			nameOfChannels[2] = "R";
			nameOfChannels[3] = "RS";
			nameOfChannels[4] = "LS";
			nameOfChannels[5] = "SUB";
		}
		else if(convertedOldMT.equals(Carma4Defaults.channelNames[5]))
		{
			nameOfChannels = new String[8];
			nameOfChannels[0] = "L";
			nameOfChannels[1] = "C";
			nameOfChannels[2] = "R";
			nameOfChannels[3] = "RS";
			nameOfChannels[4] = "RB";
			nameOfChannels[5] = "LB";
			nameOfChannels[6] = "LS";
			nameOfChannels[7] = "SUB";
		}
		else if(convertedOldMT.equals(Carma4Defaults.channelNames[6]))
		{
			nameOfChannels = new String[1];
			nameOfChannels[0] = "SUB";
		}
		
		return nameOfChannels;
	}
	
	public final Measurement getMeasurement()
	{
		return this.meas;
	}
			
	public final Eq getEq()
	{
		return this.eq;
	}
	
	public static void copyEqPointsToBands(CarmaEqChannel carmaEqChannel, EqChannel eqChannel) {
		
	    EqPoint[] eqPoints = eqChannel.getEqPoints();
	    
	    List<CarmaEqBand> bands = carmaEqChannel.getEqBands();
	    // Only the shorter of the band list and the point array is copied; the surplus on either
	    // side is left unchanged.
	    int copied = Math.min(bands.size(), eqPoints.length);
	    
	    for(int i = 0; i < copied; ++i){
	      CarmaEqBand band = bands.get(i);
	    	
	      band.setGain(eqPoints[i].getEqGain());
	      // The stored double type is truncated to an int and used as the ordinal of
	      // CarmaEqBand.EqType.
	      band.setType(CarmaEqBand.EqType.values()[(int) eqPoints[i].getEqType()]);
	      band.setQ(eqPoints[i].getEqQuality());
	      band.setFreq(eqPoints[i].getEqFrequency());
	    }
	}
}
