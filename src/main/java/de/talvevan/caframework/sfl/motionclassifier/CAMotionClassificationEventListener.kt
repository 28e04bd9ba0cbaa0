package de.talvevan.caframework.sfl.motionclassifier
