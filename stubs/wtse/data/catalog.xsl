<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Layout "catalog": the stand-in sends it as wts.LAYOUT (line breaks made spaces) and builds the
     data as <catalog><record><field name="$NAME">...</field>...</record>...</catalog>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" omit-xml-declaration="yes"/>
	<xsl:param name="browser"/>
	<xsl:param name="os"/>
	<xsl:param name="title" select="'Catalog'"/>
	<xsl:template match="/catalog">
		<div class="catalog">
			<h2><xsl:value-of select="$title"/></h2>
			<xsl:choose>
				<xsl:when test="record">
					<table border="1">
						<tr><th>Id</th><th>Name</th><th>Price</th></tr>
						<xsl:for-each select="record">
							<tr>
								<td><xsl:value-of select="field[@name='$ID']"/></td>
								<td><xsl:value-of select="field[@name='$NAME']"/></td>
								<td><xsl:value-of select="field[@name='$PRICE']"/></td>
							</tr>
						</xsl:for-each>
					</table>
				</xsl:when>
				<xsl:otherwise>
					<p class="empty">No catalog data yet: choose a category.</p>
				</xsl:otherwise>
			</xsl:choose>
			<p class="client">Browser <xsl:value-of select="$browser"/>, OS <xsl:value-of select="$os"/></p>
		</div>
	</xsl:template>
</xsl:stylesheet>
