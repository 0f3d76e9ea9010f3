// Stand-in for the CMS content repository, the host program that loads this module: one session
// over the nodes of the properties file that -Dcontent.file names (see stubs/content.properties).
package org.selveno.services.content;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.jcr.RepositoryException;

public class JCRSessionFactory {

	private static final JCRSessionFactory instance = new JCRSessionFactory();

	public static JCRSessionFactory getInstance() {
		return instance;
	}

	// The stand-in has a single workspace, whatever its name
	public JCRSessionWrapper getCurrentUserSession(String workspace) throws RepositoryException {
		Properties content = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("content.file")))) {
			content.load(in);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		return new JCRSessionWrapper(content);
	}
}
