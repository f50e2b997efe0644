<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:variable name="trace" select="/capture/trace/id"/>
	<xsl:template match="/capture/trace">
		<html>
			<head><title>Visualizer - Trace <xsl:value-of select="id"/></title></head>
			<body>
				<h1>Trace <xsl:value-of select="id"/></h1>
				<p>Started <xsl:value-of select="start"/>, took <xsl:value-of select="duration"/> ms.
					<a href="?trace={id}&amp;save=1">Save</a> | <a href="./">Traces</a></p>
				<ul><xsl:apply-templates select="trace"/></ul>
			</body>
		</html>
	</xsl:template>
	<xsl:template match="trace">
		<li>
			<a href="?trace={$trace}&amp;detail={id}"><xsl:value-of select="identifier"/></a>
			<xsl:text> </xsl:text><xsl:value-of select="verb"/>
			<xsl:text> </xsl:text><xsl:value-of select="endpointShort"/>
			<xsl:text> </xsl:text><xsl:value-of select="duration"/> ms
			<a href="?trace={$trace}&amp;response={id}">response</a>
			<xsl:if test="trace"><ul><xsl:apply-templates select="trace"/></ul></xsl:if>
		</li>
	</xsl:template>
</xsl:stylesheet>
