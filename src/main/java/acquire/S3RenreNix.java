/*
 * Uploads images to an S3 bucket with public read access and returns their URLs. A single client
 * is built lazily from system properties on first use and then reused by every caller.
 */
package acquire;

import java.io.ByteArrayInputStream;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

/**
 * The public image store, an S3 bucket; endpoint, region and bucket are settings
 * (renrenix.s3.endpoint, renrenix.s3.region, renrenix.s3.bucket), the credentials the AWS SDK's
 * own (environment or aws.accessKeyId / aws.secretKey).
 */
public class S3RenreNix {
	private static S3RenreNix instance;

	private final AmazonS3 s3;
	private final String bucket;

	private S3RenreNix(AmazonS3 s3, String bucket) {
		this.s3 = s3;
		this.bucket = bucket;
	}

	public static synchronized S3RenreNix getDefaultInstance() {
		// The properties are read only once, on first use; later changes to them have no effect on
		// the instance already built.
		if (instance == null) {
			String region = System.getProperty("renrenix.s3.region", "sa-east-1");
			// Bodies are sent without chunked encoding.
			AmazonS3ClientBuilder b = AmazonS3ClientBuilder.standard().disableChunkedEncoding();
			String endpoint = System.getProperty("renrenix.s3.endpoint");
			if (endpoint != null)
				b.withEndpointConfiguration(new EndpointConfiguration(endpoint, region)).withPathStyleAccessEnabled(true);
			else
				b.withRegion(region);
			instance = new S3RenreNix(b.build(), System.getProperty("renrenix.s3.bucket", "renrenix"));
		}
		return instance;
	}

	/** Stores the PNG under cloud/<key>, readable by anyone, and answers its public URL. */
	public String putImage(String key, byte[] png) {
		ObjectMetadata m = new ObjectMetadata();
		m.setContentType("image/png");
		// The length comes from the array, so the SDK knows the upload size before it reads the
		// stream.
		m.setContentLength(png.length);
		s3.putObject(new PutObjectRequest(bucket, "cloud/" + key, new ByteArrayInputStream(png), m)
				.withCannedAcl(CannedAccessControlList.PublicRead));
		// The key must carry the same "cloud/" prefix as the put, or the URL would point to
		// another object.
		return s3.getUrl(bucket, "cloud/" + key).toString();
	}
}
