<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/detail">
		<html>
			<head><title>Visualizer - <xsl:value-of select="trace/endpointShort"/></title></head>
			<body>
				<h1>Request <xsl:value-of select="trace/id"/> of trace <xsl:value-of select="id"/></h1>
				<table border="1">
					<xsl:for-each select="trace/*">
						<tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr>
					</xsl:for-each>
				</table>
				<p><a href="?trace={id}&amp;response={trace/id}">Response</a> | <a href="?trace={id}">Trace</a> | <a href="./">Traces</a></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
