// Stand-in for the CMS content repository's node: its properties are the content file's
// "<identifier>.<property>" entries, and "<identifier>.site" names its site node.
package org.selveno.services.content;

import java.util.Properties;

import javax.jcr.RepositoryException;

public class JCRNodeWrapper {

	private final String identifier;
	private final Properties content;
	private final JCRSessionWrapper session;

	JCRNodeWrapper(String identifier, Properties content, JCRSessionWrapper session) {
		this.identifier = identifier;
		this.content = content;
		this.session = session;
	}

	public JCRNodeWrapper getResolveSite() throws RepositoryException {
		return session.getNodeByIdentifier(getPropertyAsString("site"));
	}

	public String getPropertyAsString(String name) {
		return content.getProperty(identifier + "." + name);
	}
}
