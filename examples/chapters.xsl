<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/book">
    <index>
      <xsl:for-each select="chapter">
        <xsl:result-document href="{@name}.xml">
          <xsl:copy-of select="."/>
        </xsl:result-document>
        <entry href="{@name}.xml"/>
      </xsl:for-each>
    </index>
  </xsl:template>
</xsl:stylesheet>
