// Stand-in for the CMS content repository's session: finds nodes by identifier in the content file.
package org.selveno.services.content;

import java.util.Properties;

import javax.jcr.ItemNotFoundException;

public class JCRSessionWrapper {

	private final Properties content;

	JCRSessionWrapper(Properties content) {
		this.content = content;
	}

	public JCRNodeWrapper getNodeByIdentifier(String identifier) throws ItemNotFoundException {
		for (String key : content.stringPropertyNames()) {
			if (key.startsWith(identifier + ".")) {
				return new JCRNodeWrapper(identifier, content, this);
			}
		}
		throw new ItemNotFoundException(identifier);
	}
}
