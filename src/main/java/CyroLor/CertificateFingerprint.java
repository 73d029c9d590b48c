/*
 * Holds a certificate and computes its MD5, SHA-1 and SHA-256 fingerprints only when asked. Each
 * getter hashes the certificate's encoded form on its first call and keeps the text in its field.
 * An empty field means the digest has not been computed yet, so with no certificate every getter
 * returns an empty string.
 */
package CyroLor;

class CertificateFingerprint
{
	boolean computed;
	String name;
	String summary;
	String md5Hash;
	String sha1Hash;
	String sha256Hash;
	Cert certificate;
	
	CertificateFingerprint() 
	{
		this.name = "";
		this.summary = "";
		this.md5Hash = "";
		this.sha1Hash = "";
		this.sha256Hash = "";
		this.certificate = null;
		this.computed = false;
	}
	
	public String getMd5() 
	{
		if (this.md5Hash.length() == 0 && this.certificate != null) 
		{
			this.md5Hash = HashUtil.digest("MD5", this.certificate.encoded());
		}
		return this.md5Hash;
	}
	
	public String getSha1() 
	{
		if (this.sha1Hash.length() == 0 && this.certificate != null) 
		{
			this.sha1Hash = HashUtil.digest("SHA1", this.certificate.encoded());
		}
		return this.sha1Hash;
	}
	
	public String getSha256() 
	{
		if (this.sha256Hash.length() == 0 && this.certificate != null) 
		{
			this.sha256Hash = HashUtil.digest("SHA256", this.certificate.encoded());
		}
		return this.sha256Hash;
	}
}
