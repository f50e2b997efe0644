<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/traces">
		<html>
			<head><title>Visualizer - Traces</title></head>
			<body>
				<h1>Visualizer</h1>
				<form method="get" action="./">
					<p>Capture is <xsl:choose><xsl:when test="capture = 'true'">on</xsl:when><xsl:otherwise>off</xsl:otherwise></xsl:choose>.
						<input type="submit" name="start" value="Start"/>
						<input type="submit" name="stop" value="Stop"/>
						<input type="submit" name="clear" value="Clear"/></p>
					<p>Capture only root requests matching
						<input type="text" name="match" size="60" value="{match}"/>
						<input type="submit" name="filter" value="Set filter"/></p>
				</form>
				<form method="post" action="./" enctype="multipart/form-data">
					<p>Load a saved trace <input type="file" name="uploaded"/>
						<input type="submit" name="upload" value="Upload"/></p>
				</form>
				<table border="1">
					<tr><th>Trace</th><th>Start</th><th>ms</th><th>Root request</th></tr>
					<xsl:for-each select="trace">
						<tr>
							<td><xsl:value-of select="id"/><xsl:if test="loaded"> (loaded)</xsl:if></td>
							<td><xsl:value-of select="start"/></td>
							<td><xsl:value-of select="duration"/></td>
							<td><a href="?trace={id}"><xsl:value-of select="identifier"/></a></td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
