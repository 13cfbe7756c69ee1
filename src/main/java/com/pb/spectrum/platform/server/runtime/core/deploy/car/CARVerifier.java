/*
 * Checks that every resource in a CAR archive is signed by a certificate that verifies against one
 * built-in DSA public key. The key is built once in the static initializer from fixed y, p, q and
 * g parameters. verify then opens the archive, reads each non-signature entry to the end so the
 * JAR classes can check it and attach its certificates, and rejects the archive with
 * DeploymentException at the first entry lacking such a certificate.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.server.deploy.DeploymentException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.DSAPublicKeySpec;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CARVerifier 
{
	static private Log log = LogFactory.getLog(CARVerifier.class);
	
	/**
	 * Built once when the class loads; if key creation throws, the error is only logged and the
	 * field stays null.
	 */
	private static PublicKey pubKey;
	
	/**
	 * DSA public key parameters, passed to DSAPublicKeySpec in the order y, p, q, g.
	 */
	private static final BigInteger y 	= new BigInteger("176053418396370531131487833163099408073154344757681096581075461587927834889292776996103855361171865366769630429379417040264837403858701990383020288534499985095437919222099486049072079387259040647290986100244769024338989794845435243056010864406923669590583254984470569776758867556868736547755051385804547395687");
	private static final BigInteger p 	= new BigInteger("178011905478542266528237562450159990145232156369120674273274450314442865788737020770612695252123463079567156784778466449970650770920727857050009668388144034129745221171818506047231150039301079959358067395348717066319802262019714966524135060945913707594956514672855690606794135837542707371727429551343320695239");
	private static final BigInteger g 	= new BigInteger("174068207532402095185811980123523436538604490794561350978495831040599953488455823147851597408940950725307797094915759492368300574252438761037084473467180148876118103083043754985190983472601550494691329488083395492313850000361646482644608492304078721818959999056496097769368017749273708962006689187956744210730");
	private static final BigInteger q	= new BigInteger("864205495604807476120572616017955259175325408501");
	
	static 
	{
		if(log.isTraceEnabled())
		{
			log.trace("initializing");
		}
		
		DSAPublicKeySpec bobPubKeySpec;
		try
		{
			bobPubKeySpec = new DSAPublicKeySpec(y, p, q, g);
			KeyFactory keyFactory;
			keyFactory = KeyFactory.getInstance("DSA");
			pubKey = keyFactory.generatePublic(bobPubKeySpec);
		}
		catch (Exception e)
		{
			if(log.isErrorEnabled())
				log.error(e);
		}
	}

	
	public static void verify(URL url) throws DeploymentException
	{
		JarFile jarFile = null;
		try 
		{
			// A JarFile opened by name verifies signed entries as they are read, which is what
			// lets getCertificates return certificates below.
			jarFile = new JarFile(url.getFile());

			Enumeration jarEntryEnum = jarFile.entries();
			while(jarEntryEnum.hasMoreElements())
			{
				JarEntry entry = (JarEntry)jarEntryEnum.nextElement();
				// get all the Resources, not the directories
				String entryName = entry.getName();
				// && binds tighter than ||: an entry is skipped if it is a directory, or if it is
				// under META-INF/ and ends in .MF, .SF or .DSA, the files that hold the signature
				// itself.
				if(entryName.startsWith("META-INF/") && 
				  (entryName.endsWith(".MF") || entryName.endsWith(".SF") || entryName.endsWith(".DSA")) ||
				   entry.isDirectory())
					continue;

				// loads the resource; certificates are only available after the entry was read
				{
					// Reading every line drains the stream to its end; the content itself is
					// discarded.
					try (BufferedReader br = new BufferedReader(new InputStreamReader(jarFile.getInputStream(entry))))
					{
					
					for (String s = br.readLine(); s != null; s = br.readLine())
					{
						// do nothing
					}
					}
				}

				// verifies
				Certificate[] certs = entry.getCertificates();
		        boolean found = false;
		        // certs is null for an unsigned entry, so the loop does not run and the entry is
		        // rejected below.
		        for(int i = 0; certs != null && i < certs.length; i++)
				{
		            if(certs[i] instanceof X509Certificate)
		            {
		            	X509Certificate cert = (X509Certificate)certs[i];
		            	try
		            	{
							// Only a certificate whose signature verifies against pubKey counts;
							// any verification exception moves on to the next certificate.
							cert.verify(pubKey);
							found = true;
							break;
						}
		            	catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException ignored)
		            	{
						}
		            }
		        }

		        // One entry without a matching certificate fails the whole archive, and no later
		        // entries are checked.
		        if(!found)
		        	throw new DeploymentException("Could not verify certificate for " + entryName + " in " + url);
			}
		} 
		catch(IOException e) 
		{
			// I/O failures while opening or reading the archive are logged and rethrown as
			// DeploymentException.
			if(log.isErrorEnabled())
				log.error(e);
			throw new DeploymentException(e);
		}
		finally 
		{
			if (jarFile != null ) 
			{
				try 
				{
					// A failing close also surfaces as DeploymentException, replacing any
					// exception already thrown from the try block.
					jarFile.close();
				} 
				catch (IOException e)
				{
					throw new DeploymentException(e);
				}
			}
		}
	}
}
