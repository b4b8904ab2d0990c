package br.com.seldetra.jce.provider.BRy_JCE_MSKS;

import java.security.interfaces.RSAPrivateCrtKey;

public final class KeyUtils {
	
	private static final String WINDOWS_OS_NAME   = "Windows";
	
	private static String osName = getSystemProperty( "os.name" );
	
	public static final String arch = getSystemProperty("sun.arch.data.model");
	
	/**
	 * A null os.name, as returned after a SecurityException, makes this false.
	 */
	public static final boolean isWindows = osName == null ? false : osName.startsWith(WINDOWS_OS_NAME);
	
	/**
	* Parses out the public key bits from an ASN.1 DER encoded
	* SubjectPublicKeyInfo structure.
	* 
	* @param	asn1	The DER encoded SubjectPublicKeyInfo data.
	* @return			Returns the bytes of the subject public key.
	* @throws	Exception
	*/
	public static byte[] getPublicKeyBits( byte[] asn1 ) throws Exception
	{
		// Walks DER bytes: outer SEQUENCE, algorithm SEQUENCE (skipped), then BIT STRING. Returns
		// everything from the first non-zero byte after that tag up to the end of the array.
		int i = 0;
		
		// sequence tag
		if( asn1[i] != ((byte)(0x30)) /* 48 */ )
			throw new Exception("Missing SEQUENCE tag for variable 'subjectPublicKeyInfo'. Invalid key data.");
		else
			++i;
		
		// sequence length
		if(( asn1[i] & 0xFF) > 0x80 /* 128 */ )
			i=( ( asn1[i] & 0xFF) - 0x80 /* 128 */ )+ 1 + 1;
		else
			++i;
		
		// sequence tag
		if( asn1[i] != ((byte)(0x30)) /* 48 */  )
			throw new Exception("Missing SEQUENCE tag for variable 'algorithm'. Invalid key data.");
		else
			++i;

		int length;
		
		if(( asn1[i] & 0xFF) >= 0x80 /* 128 */ )
		{
			length = 0;
			for(int x=((int)(asn1[i] & 0xFF)) - 0x80 /* 128 */ ; x>0 ; x-- )
				length += ( ( asn1[i+x] & 0xFF) << ( 8 * ( ( ( asn1[i] & 0xFF) - 0x80 /* 128 */ ) - x ) ) );
			
			i += ((( asn1[i] & 0xFF) - 0x80 /* 128 */ ) + length + 1 );
		}
		else
			i += ( ( asn1[i] & 0xFF) + 1 );
		
		if( asn1[i] != 3 )
			throw new Exception("Missing BITSTRING tag for variable 'subjectPublicKey'. Invalid key data.");
		else
			++i;
		
		boolean foundBitString = false;
		
		if( ( asn1[i] & 0xFF) > 0x80 /* 128 */ )
		{
			i += ( ((int)( asn1[i] & 0xFF)) - 0x80 /* 128 */ ) + 1;
			foundBitString = true;
		}
		
		// skips the zero bytes that precede the key data
		if( !foundBitString )
			++i;
		
		while( asn1[i] == 0 )
			++i;
		
		byte[] subjectPublicKey = new byte[asn1.length - i];
		
		for(int j=0, jj = subjectPublicKey.length; j<jj ; j++ ){
			subjectPublicKey[j] = asn1[i++];
		}

		return subjectPublicKey;
	}
	 
	/**
	 * Reverse a array.
	 */
	private static byte[] reverse(byte[] a){
		int length = a.length;
		byte[] rev = new byte[length];	
		for (int i = 0 ; i < length; i++){
			rev[i] = a[length-i-1];
		}
		return rev;
	}
	
	/**
	* If the string contains an even number of hexadecimal digits then this method
	* returns an array with a byte-by-byte representation (big endian) of the binary
	* data represented by the string.
	*/
	private static byte[] hexToBytes(String s) throws NumberFormatException {
		// An odd count throws, e.g. "0a1f" gives {0x0A, 0x1F} but "a1f" fails.
		if ((s.length() & 1) != 0) {
			throw new NumberFormatException("The string contains an non-even number of hexadecimal characters i.e. a nibble is missing.");
		}
		
		byte[] b = new byte[s.length() / 2];
		for(int i=0; i<b.length; i++) {
			b[i] = (byte)Integer.parseInt(s.substring(i<<1, (i<<1) + 2), 16);
		}
		return b;
	}
	
	/*
	 * Retorna os componentes de uma chave privada do tipo RSA.
	 */
	public static byte[][] getRsaKeyComponents(RSAPrivateCrtKey key) {
		// Order: n, p, q, dp, dq, iqmp, d, e, each reversed to little-endian. A 2048-bit modulus
		// gives 256 bytes for n and d, 128 bytes for each CRT value, and 4 for e.
		byte[][] b = new byte[8][0];
		int ks = key.getModulus().bitLength();
		// An odd bit count gains one, so ks/8 hex digits divide evenly into bytes.
		ks += (ks & 1); // arredonda para um numero par de bits
		
		String s = key.getModulus().toString(16); // n
		// Pads to ks/4 hex digits (ks/8 bytes). A value already longer is left as it is.
		if (s.length() != (ks/4)) {
			for (int j=(ks/4)-s.length() ; j>0 ; j--){
				s = "0" + s;
			}
		}
		b[0] = reverse(hexToBytes(s)); // modulus (n)
		s = key.getPrimeP().toString(16); // p
		// Half-size components pad to ks/8 hex digits, i.e. ks/16 bytes.
		if (s.length() != (ks/8)) {
			for (int j=(ks/8)-s.length() ; j>0 ; j--){
				s = "0" + s;
			}
		}
		b[1] = reverse(hexToBytes(s));
		s = key.getPrimeQ().toString(16); // q
		if (s.length() != (ks/8)) {
			for (int j=(ks/8)-s.length() ; j>0 ; j--){
				s = "0" + s;
			}
		}
		b[2] = reverse(hexToBytes(s));
		s = key.getPrimeExponentP().toString(16); // dp
		if (s.length() != (ks/8)) {
			for (int j=(ks/8)-s.length() ; j>0 ; j--){
				s = "0" + s;
			}
		} 
		b[3] = reverse(hexToBytes(s));
		s = key.getPrimeExponentQ().toString(16); // dq
		if (s.length() != (ks/8)) {
			for (int j=(ks/8)-s.length() ; j>0 ; j--){
				s = "0" + s;
			} 
		}   
		b[4] = reverse(hexToBytes(s));
		s = key.getCrtCoefficient().toString(16); // iqmp
		if (s.length() != (ks/8)) {
			for (int j=(ks/8)-s.length() ; j>0 ; j--){
				s = "0" + s;   
			} 
		}    
		b[5] = reverse(hexToBytes(s));
		s = key.getPrivateExponent().toString(16); // d
		if (s.length() != (ks/4)) {
			for (int j=(ks/4)-s.length() ; j>0 ; j--){
				s = "0" + s;
			} 
		}    
		b[6] = reverse(hexToBytes(s));
		s = key.getPublicExponent().toString(16); // e
		// The public exponent is fixed at 8 hex digits, i.e. 4 bytes.
		if (s.length() != 8) {
			for (int j=8-s.length() ; j>0 ; j--){
				s = "0" + s;
			}  
		}       
		b[7] = reverse(hexToBytes(s));

		return b;
	}

	/**
	* Check if OS Name starts with string.
	*/
	private static boolean osNameStartsWith(String name) {
		// A null os.name never matches.
		if ( osName  == null ) return false;
		return osName.startsWith( name );
	    }
	
	private static String getSystemProperty( String name )
	{
	      try
	      {
	    	  return System.getProperty( name );
	      } catch (SecurityException ex) {
	        // On SecurityException, returns null after printing to stderr instead of propagating.
	        System.err.println("SecurityException ao ler propriedades do sistema '" + name + "'; Será utilizado 'nulo'!");
	        return null;
	      }
	}
	/** No Constructor public intencional **/
	private KeyUtils(){
		
	}
	
}
