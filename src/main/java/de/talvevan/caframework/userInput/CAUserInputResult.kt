package de.talvevan.caframework.userInput
